package com.brironix.subaru.drive.android.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brironix.subaru.drive.android.AppRun;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.library.operation.BaseFolioDownload;
import com.brironix.subaru.drive.android.library.operation.FolioDownload;

import java.lang.reflect.Field;
import java.util.Map;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggingServiceTest {

	@Test
	public void downloadFailureSendsClientEventOnlyWhenALoggingEndpointIsSet() throws Exception {
		final LocalServer server = AppRun.startServer();
		try {
			AppRun.setUpHost(false);
			LoggingService logging = loggingService();
			// PartDownload, when the server refuses an article's part
			LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
			payload.httpStatusCode = "404";
			logging.createLogBuilder().setIssueId("sample-free")
					.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
					.setExternalErrorCode(payload.httpStatusCode)
					.setClientEventErrorType(LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD)
					.setArticleId("welcome")
					.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
					.setPayload(payload).send();

			assertTrue(AppRun.idleUntil(() -> server.getLoggedEvents().size() == 1, 10000));
			Map<String, String> event = server.getLoggedEvents().get(0);
			assertEquals("sample-free", event.get("issueId"));
			assertEquals("ViewerArticleError", event.get("code"));
			assertEquals("sample-account", event.get("accountId"));
			assertTrue(event.get("description").contains("externalErrorCode=404"));
			assertTrue(event.get("data").contains("underlayingReason=RequestFailed"));

			// Without a logging endpoint (nor the fulfillment origin it falls back to), nothing is sent.
			Field settings = SettingsService.class.getDeclaredField("_settings");
			settings.setAccessible(true);
			Map<?, ?> values = (Map<?, ?>) settings.get(logging._settingsService);
			values.remove("Endpoints/LoggingService");
			values.remove("Endpoints/FulfillmentOrigin");
			logging.sendClientEvent("sample-free", "ViewerArticleError", null, null);
			assertEquals(1, server.getLoggedEvents().size());
		} finally {
			server.stop();
		}
	}

	/** The app's one LoggingService, as the graph hands it to a folio download. */
	private static LoggingService loggingService() throws Exception {
		FolioDownload download = new FolioDownload();
		MainApplication.getApplication().getApplicationGraph().inject(download);
		Field field = BaseFolioDownload.class.getDeclaredField("_loggingService");
		field.setAccessible(true);
		return (LoggingService) field.get(download);
	}
}
