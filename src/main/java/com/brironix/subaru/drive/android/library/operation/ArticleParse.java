/*
 * Parses the Folio.xml file in an article's root folder into an ArticleDescriptor and applies it
 * to the article. Its services arrive through field injection, so they must be set before doWork
 * runs. The file path is built from the root's absolute path, a stream is opened through the
 * injected factories, and the parsed descriptor is passed to Article.updateWith together with the
 * operation's _key. A missing file or a parse failure is reported to the logging service and the
 * debug log, then rethrown so the operation ends with that error.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.foliomodel.parser.FolioReaderException;
import com.brironix.subaru.drive.android.foliomodel.parser.FolioXmlReader;
import com.brironix.subaru.drive.android.logging.LoggingService;
import com.brironix.subaru.drive.android.model.Article;
import com.brironix.subaru.drive.android.model.vo.ArticleDescriptor;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

/**
 * Operation for parsing an article's Folio.xml from its root folder. It accesses the file system,
 * so it does not require connection.
 * 
 */
public class ArticleParse extends Operation<Void>
{

	@Inject LoggingService _loggingService;
	@Inject FileUtils _fileUtils;
	@Inject PersistenceManager _persistenceManager;
	@Inject StreamFactory _streamFactory;
	@Inject FolioXmlReader _folioXmlReader;

	private Article _article;

	/**
	 * Passed to the XML reader unchanged; the constructor sets it once.
	 */
	boolean _isRightBinding = false;

	/**
	 * Constructor to perform article parse work.
	 */
	public ArticleParse(Article article, boolean isRightBinding)
	{
		super(true);
		_article = article;
		_isRightBinding = isRightBinding;
		setOwner(_article);
	}

	@Override
	public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException,
		Throwable
	{
		// Only FileNotFoundException and FolioReaderException are logged here; any other exception
		// from these steps propagates without logging.
		try
		{
			File root = _article.getRoot();
			StringBuilder path = new StringBuilder();
			path.append(root.getAbsolutePath());
			path.append(File.separatorChar);
			// Example: a root of /data/a1 yields /data/a1/Folio.xml where the separator is '/'.
			path.append("Folio.xml");

			File xmlFile = _fileUtils.createFile(path.toString());
			InputStream xmlFileInputStream = _streamFactory.createFileInputStream(xmlFile);

			// Parse the raw content at root folder.
			ArticleDescriptor articleFolio = _folioXmlReader.readArticleFolioXml(
				xmlFileInputStream, root, _isRightBinding);

			// Reached only after a successful parse, so the article is left untouched when reading
			// or parsing fails.
			_article.updateWith(_key, articleFolio);
		}
		catch (FileNotFoundException exception)
		{
			// Both catch blocks send the same log event except for the error type: MISSING_DATA
			// here and XML_PARSE for a parse failure.
			_loggingService.createLogBuilder()
				.setIssueId(_article.getFolio().getId())
				.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
				.setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA)
				.setArticleId(_article.getId())
				.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
				.send();
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, exception, "Article manifest was not found %s",
				new Object[]{null});
			// Rethrowing after logging keeps the failure visible to whoever runs the operation.
			throw exception;
		}
		catch (FolioReaderException exception)
		{
			_loggingService.createLogBuilder()
				.setIssueId(_article.getFolio().getId())
				.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
				.setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
				.setArticleId(_article.getId())
				.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
				.send();
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, exception,
				"Exception thrown while reading folio.");
			throw exception;
		}
	}

}
