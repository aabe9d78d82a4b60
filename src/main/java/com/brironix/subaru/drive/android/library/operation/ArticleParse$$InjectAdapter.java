/*
 * Performs field injection for ArticleParse. The provision key is null because instances are
 * constructed by hand with an article and a binding flag, so only members injection is offered.
 * attach requests five service bindings plus the members binding of Operation. injectMembers fills
 * the ArticleParse fields and then delegates to that parent binding so inherited fields are
 * injected too. attach must run first, because the other methods read the binding fields it sets.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.foliomodel.parser.FolioXmlReader;
import com.brironix.subaru.drive.android.logging.LoggingService;
import com.brironix.subaru.drive.android.persistence.PersistenceManager;
import com.brironix.subaru.drive.android.utils.FileUtils;
import com.brironix.subaru.drive.android.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link Binding} for {@link ArticleParse}
 *
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements MembersInjector<ArticleParse>
{
	private Binding<LoggingService> _loggingService;
	private Binding<FileUtils> _fileUtils;
	private Binding<PersistenceManager> _persistenceManager;
	private Binding<FolioXmlReader> _folioXmlReader;
	private Binding<StreamFactory> _streamFactory;

	private Binding<Operation> supertype;
	
	public ArticleParse$$InjectAdapter()
	{
		// The false argument marks this binding as not a singleton.
		super(null, "members/com.brironix.subaru.drive.android.library.operation.ArticleParse", false, ArticleParse.class);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{	
		_folioXmlReader = (Binding<FolioXmlReader>)linker.requestBinding("com.brironix.subaru.drive.android.foliomodel.parser.FolioXmlReader", ArticleParse.class);
		_streamFactory = (Binding<StreamFactory>)linker.requestBinding("com.brironix.subaru.drive.android.utils.factories.StreamFactory", ArticleParse.class);
		_fileUtils = (Binding<FileUtils>)linker.requestBinding("com.brironix.subaru.drive.android.utils.FileUtils", ArticleParse.class);
		_persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.brironix.subaru.drive.android.persistence.PersistenceManager", ArticleParse.class);
		_loggingService = (Binding<LoggingService>)linker.requestBinding("com.brironix.subaru.drive.android.logging.LoggingService", ArticleParse.class);
		
		// Requests the parent class's members binding rather than a provision binding, and passes
		// two extra flags that relax the linker's checks for Operation.
		supertype = (Binding<Operation>)linker.requestBinding("members/com.brironix.subaru.drive.android.library.operation.Operation", ArticleParse.class, false, true);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
	{
		injectBindings.add(_folioXmlReader);
		injectBindings.add(_streamFactory);
		injectBindings.add(_fileUtils);
		injectBindings.add(_persistenceManager);
		injectBindings.add(_loggingService);
		
		// The parent binding is listed as an inject dependency so that it is linked before
		// injectMembers delegates to it.
		injectBindings.add(supertype);
	}
	
	@Override
	public void injectMembers(ArticleParse parse)
	{		
		parse._folioXmlReader = _folioXmlReader.get();
		parse._streamFactory = _streamFactory.get();
		parse._fileUtils = _fileUtils.get();
		parse._persistenceManager = _persistenceManager.get();
		parse._loggingService = _loggingService.get();
		
		// Parent fields are injected last, after every field of ArticleParse has been set.
		supertype.injectMembers(parse);
	}
}
