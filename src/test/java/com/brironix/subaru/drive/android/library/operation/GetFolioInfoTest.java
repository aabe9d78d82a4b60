/*
 * Renames the priced sample folio in the server's folio properties, then runs a GetFolioInfo
 * operation for its product id. The test checks that the operation completes with the library
 * model's own folio object, which now carries the new folio number.
 */
package com.brironix.subaru.drive.android.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.brironix.subaru.drive.android.LibraryRun;
import com.brironix.subaru.drive.android.library.model.LibraryModel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetFolioInfoTest {

	private LibraryRun run;

	@After
	public void stopServer() {
		run.stop();
	}

	@Test
	public void getFolioInfoBringsTheServersFolioOfOneProductId() throws Exception {
		run = new LibraryRun(LibraryRun.copyOfSampleLibrary());
		File properties = new File(run.library, "sample-priced/folio.properties");
		String metadata = new String(Files.readAllBytes(properties.toPath()), "UTF-8");
		Files.write(properties.toPath(), metadata.replace("folioNumber=Priced Sample Issue", "folioNumber=Renamed Issue").getBytes("UTF-8"));

		// As the HTML library's FolioInfoTransaction does: the library model's operation factory, the app's executor.
		Field factory = LibraryModel.class.getDeclaredField("_operationFactory");
		factory.setAccessible(true);
		// The private operation factory is read by reflection, and the first argument is passed as
		// null here.
		final GetFolioInfo info = ((OperationFactory) factory.get(run.model)).createGetFolioInfo(null, "sample.priced.issue", run.model);
		// The operation is started on its own executor field, and waitFor blocks until isDone
		// reports true.
		info.start(info._executor);
		LibraryRun.waitFor(() -> info.isDone());
		assertEquals(OperationState.COMPLETED, info.getState());
		assertSame(run.folio("sample-priced"), info.getFolio());
		assertEquals("Renamed Issue", info.getFolio().getFolioNumber());
	}
}
