/*
 * Runs library refreshes through the model's update method against the local test server and
 * checks what the folio list's answers do to the library. refresh starts an update and waits until
 * it is done and the model has no state-changing operation, so later checks see the settled
 * library. One test edits a folio's metadata but keeps its file date, to get a not-modified
 * answer. The other restarts the server so that the old ticket is refused.
 */
package com.brironix.subaru.drive.android.library.operation;

import static org.junit.Assert.assertEquals;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.LibraryRun;
import com.brironix.subaru.drive.android.ViewerExceptionCode;
import com.brironix.subaru.drive.android.library.model.LibraryModel;
import com.brironix.subaru.drive.android.library.operation.exceptions.DistributionException;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.signal.Signal;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library refresh against the stand-in server: what the folio list's answers do to the library. */
@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest {

	private LibraryRun run;

	@After
	public void stopServer() {
		run.stop();
	}

	private LibraryUpdate refresh() throws Exception {
		final LibraryUpdate update = run.model.update();
		LibraryRun.waitFor(() -> update.isDone() && run.model.getCurrentStateChangingOperation() == null);
		return update;
	}

	@Test
	public void unchangedLibraryIsAnswered304AndKeepsItsFolios() throws Exception {
		run = new LibraryRun(LibraryRun.copyOfSampleLibrary());
		// A change that leaves the library's date as it was: a refresh that sends the date it was
		// given is told nothing changed, and keeps what it has.
		File properties = new File(run.library, "sample-free/folio.properties");
		// Putting back the saved modification time is what keeps the library's last-modified date
		// unchanged despite the edit.
		long lastModified = properties.lastModified();
		String metadata = new String(Files.readAllBytes(properties.toPath()), "UTF-8");
		Files.write(properties.toPath(), metadata.replace("magazineTitle=Sample Magazine", "magazineTitle=Changed").getBytes("UTF-8"));
		properties.setLastModified(lastModified);
		String date = run.model.getServerLastModifiedDate();

		LibraryUpdate update = refresh();
		assertEquals(OperationState.COMPLETED, update.getState());
		// Asking the distribution service again with the date the model held confirms that the
		// server answers 304 for it.
		assertEquals(304, update._distributionService.getFolios(date, null).responseCode);
		// The old title and both sample folios remain, so the refresh kept the local data.
		assertEquals("Sample Magazine", run.folio("sample-free").getMagazineTitle());
		assertEquals(2, run.model.getFolios().size());
	}

	@Test
	public void expiredTicketShowsTheSignInExpiredMessageThenANewTicketIsTaken() throws Exception {
		run = new LibraryRun(AppRun.SAMPLE_LIBRARY);
		// A restarted server knows none of the tickets it gave out.
		run.stop();
		run.server = LocalServer.start(AppRun.serverPort(), run.library);

		final List<Object> operations = Collections.synchronizedList(new ArrayList<Object>());
		// Records each new value of currentStateChangingOperation, null included, in the order the
		// changes arrive; the list is synchronized so this handler and the waitFor condition can
		// share it.
		Signal.Handler<List<PropertyChange<LibraryModel>>> recorder = changes -> {
			for (PropertyChange<LibraryModel> change : changes) {
				if (change.getPropertyName().equals("currentStateChangingOperation")) {
					operations.add(change.getNewValue());
				}
			}
		};
		run.model.getChangedSignal().add(recorder);
		LibraryUpdate update = refresh();
		// The library screen signs the user out, which takes a new ticket.
		LibraryRun.waitFor(() -> {
			// Done when the last value is null and the one before it a SignOut; for example, in a
			// list of four values, last is 3, so index 2 must hold the SignOut and index 3 null.
			int last = operations.size() - 1;
			return last > 0 && operations.get(last) == null && operations.get(last - 1) instanceof SignOut;
		});
		// The update itself failed with the invalid-ticket code, yet both folios remain in the
		// library.
		assertEquals(ViewerExceptionCode.INVALID_TICKET, ((DistributionException) update.getThrowable()).getErrorCode());
		assertEquals("Your sign-in has expired. Please sign in again.", LibraryRun.alertTexts().get(0));
		assertEquals(2, run.model.getFolios().size());
		// A second refresh, made after the sign-out took a new ticket, must complete.
		assertEquals(OperationState.COMPLETED, refresh().getState());
		run.model.getChangedSignal().remove(recorder);
	}
}
