/*
 * Wires LibraryViewModel into a Dagger object graph. attach asks the Linker for one binding per
 * dependency, getDependencies reports those bindings so the graph can link them, and get builds
 * the instance. The SignalFactory and LibraryModel bindings feed the constructor, while the other
 * five bindings are assigned to the view model's fields in injectMembers after construction.
 * attach must run before getDependencies, get or injectMembers, since those methods read the
 * binding fields it fills. The super call registers both a provision key and a members key, and
 * its true argument marks the binding as a singleton.
 */
package com.brironix.subaru.drive.android.library.model;

import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.library.operation.OperationManager;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.RenditionUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link Binding} for {@link LibraryViewModel}
 * 
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel> implements
		MembersInjector<LibraryViewModel>, Provider<LibraryViewModel>
{
	private Binding<LibraryModel> _libraryModel;
	private Binding<BackgroundExecutor> _executor;
    private Binding<RenditionUtils> _renditionUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<OperationManager> _operationManager;
	private Binding<SignalFactory> factoryBinding;
	private Binding<LibraryModel> modelBinding;
	
	public LibraryViewModel$$InjectAdapter()
	{
		super("com.brironix.subaru.drive.android.library.model.LibraryViewModel", "members/" + LibraryViewModel.class.getName(), true, LibraryViewModel.class);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		// Constructor arguments are requested separately from the field bindings below, so
		// LibraryModel is requested twice: once for the constructor parameter and once for the
		// _libraryModel field.
		factoryBinding = (Binding<SignalFactory>)linker.requestBinding(SignalFactory.class.getName(), LibraryViewModel.class);
		modelBinding = (Binding<LibraryModel>)linker.requestBinding(LibraryModel.class.getName(), LibraryViewModel.class);		
		_libraryModel = (Binding<LibraryModel>)linker.requestBinding(LibraryModel.class.getName(), LibraryViewModel.class);
		_executor = (Binding<BackgroundExecutor>)linker.requestBinding(BackgroundExecutor.class.getName(), LibraryViewModel.class);
        _renditionUtils = (Binding<RenditionUtils>)linker.requestBinding(RenditionUtils.class.getName(), LibraryViewModel.class);
        _settingsService = (Binding<SettingsService>)linker.requestBinding(SettingsService.class.getName(), LibraryViewModel.class);
        _operationManager = (Binding<OperationManager>)linker.requestBinding(OperationManager.class.getName(), LibraryViewModel.class);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings)
	{
		// Constructor dependencies go into getBindings and field dependencies into injectBindings;
		// the graph uses these sets to link both kinds before get or injectMembers is called.
		getBindings.add(factoryBinding);
		getBindings.add(modelBinding);		
		injectBindings.add(_libraryModel);
		injectBindings.add(_executor);
        injectBindings.add(_renditionUtils);
        injectBindings.add(_settingsService);
        injectBindings.add(_operationManager);
	}
	
	@Override
	public LibraryViewModel get()
	{
		// Constructor arguments are resolved first, and the fields are assigned only once the
		// object exists, so this adapter leaves them unset while the constructor body runs.
		LibraryViewModel viewModel = new LibraryViewModel(factoryBinding.get(), modelBinding.get());
		injectMembers(viewModel);
		return viewModel;
	}
		
	@Override
	public void injectMembers(LibraryViewModel viewModel)
	{
		// Assigns the @Inject fields directly, which works only because this adapter is in the
		// same package as LibraryViewModel.
		viewModel._libraryModel = _libraryModel.get();
		viewModel._executor = _executor.get();
        viewModel._renditionUtils = _renditionUtils.get();
        viewModel._settingsService = _settingsService.get();
        viewModel._operationManager = _operationManager.get();
	}	
}
