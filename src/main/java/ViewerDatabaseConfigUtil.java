/*
 * A build-time tool run as a plain Java program. `main` passes a fixed list of persisted model and
 * operation classes to the ORMLite config writer, which writes their table configuration to a file
 * named database_config.txt.
 */
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.brironix.subaru.drive.android.library.operation.FolioArchive;
import com.brironix.subaru.drive.android.library.operation.FolioDownload;
import com.brironix.subaru.drive.android.library.operation.FolioUpdate;
import com.brironix.subaru.drive.android.library.operation.SectionDownload;
import com.brironix.subaru.drive.android.library.operation.SectionUpdate;
import com.brironix.subaru.drive.android.library.preview.FolioPreviewRecord;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.OtherFolioPart;
import com.brironix.subaru.drive.android.model.Section;
import com.brironix.subaru.drive.android.model.Subscription;

public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {
    /**
     * These are the classes whose ORMLite table descriptions go into the generated file. A
     * persisted class that is left out of this array gets no entry in the config.
     */
    private static final Class<?>[] CLASSES = new Class[] {
        FolioPreviewRecord.class,
        Folio.class,
        Article.class,
        Section.class,
        OtherFolioPart.class,
        SectionDownload.class,
        FolioDownload.class,
        FolioUpdate.class,
        FolioArchive.class,
        SectionUpdate.class,
        Subscription.class
    };

    public static void main(String[] args) throws Exception {
        // Any failure while writing propagates out of `main` as an exception and ends the run.
        writeConfigFile("database_config.txt", CLASSES);
    }
}
