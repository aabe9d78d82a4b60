package com.brironix.subaru.drive.android.library.model;

import com.google.common.base.Strings;
import com.brironix.subaru.drive.android.MainApplication;
import com.brironix.subaru.drive.android.configuration.SettingsService;
import com.brironix.subaru.drive.android.library.operation.FolioArchive;
import com.brironix.subaru.drive.android.library.operation.FolioDownload;
import com.brironix.subaru.drive.android.library.operation.FolioDownloadProgress;
import com.brironix.subaru.drive.android.library.operation.LibraryUpdate;
import com.brironix.subaru.drive.android.library.operation.Operation;
import com.brironix.subaru.drive.android.library.operation.OperationManager;
import com.brironix.subaru.drive.android.library.operation.SignOut;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.PropertyChange;
import com.brironix.subaru.drive.android.signal.Signal;
import com.brironix.subaru.drive.android.signal.SignalFactory;
import com.brironix.subaru.drive.android.utils.RenditionUtils;
import com.brironix.subaru.drive.android.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A model responsible for determining what aspects of the folio model are to be displayed on library
 * view. Synchronizes with library model through library model signals. Use it as a View model from
 * your library views.
 *
 */
@Singleton
public class LibraryViewModel
{
	/** A possibly null filter constraint string. Should be accessed using synchronized */
	private String _filterConstraint;
    
	/** The collection of folios to be displayed */
	private List<Folio> _displayableFolios = null;

	/** A signal that will be dispatched on the displayable set of folio changes */
	private final SignalFactory.SignalImpl<Void> _changedSignal;

    /**
     * Registered on the library model's changed signal in the constructor; it only hooks update
     * and sign-out operations, and the hook itself is what later triggers a rebuild.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler;

    @Inject BackgroundExecutor _executor;
    @Inject LibraryModel _libraryModel;
    @Inject OperationManager _operationManager;
    @Inject RenditionUtils _renditionUtils;
    @Inject SettingsService _settingsService;

    @Inject
    public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel)
	{		
        // Property injection inflates all the above injected properties
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // Listen to added operations
        _operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);
        // Initialize internal change signal
        _changedSignal = signalFactory.createSignal();
        _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
        {
            @Override
            public void onDispatch(List<PropertyChange<LibraryModel>> changes)
            {
                for (PropertyChange<LibraryModel> change: changes)
                {
                    if (change.getPropertyName().equals("currentStateChangingOperation"))
                    {
                        Operation operation = _libraryModel.getCurrentStateChangingOperation();
                        if ((operation instanceof LibraryUpdate) || (operation instanceof SignOut))
                        {
                            // addOnce keeps each operation from holding this handler past its
                            // first work-done dispatch, so a rebuild happens once per update or
                            // sign-out.
                            operation.getWorkDoneSignal().addOnce(_updateDoneHandler);
                        }
                    }
                }
            }
        };
        // Listen to library model changes
        libraryModel.getChangedSignal().add(_changeHandler);        
    }

	/**
	 * @return the signal that will pick the displayable set of folio changes
	 */
	public SignalFactory.SignalImpl<Void> getChangedSignal() {
		return _changedSignal;
	}
	
	/**
	 * Asynchronously rebuilds the set of displayable folios and issues change signals if 
	 * the set has changed.
	 */
	public void updateDisplayableFoliosAsync()
	{
        // Runs on the background executor, so callers on any thread may request a rebuild; the
        // change signal is then dispatched from the executor's thread.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                updateDisplayableFolios();
            }
        });
	}

    /**
     * Rebuilds the set of displayable folios and issues change signals if the set has changed.
     */
    public void updateDisplayableFolios()
    {
        // Read once through the synchronized getter so the whole pass filters on one value even if
        // the constraint is set concurrently.
        String filterConstraint = getFilterConstraint();
        // Reconstruct the collection of folios to be displayed
        List<Folio> displayableFolios = new ArrayList<>(_libraryModel.getFolios().values());
        for (Iterator<Folio> iterator = displayableFolios.iterator(); iterator.hasNext();)
        {
            Folio folio = iterator.next();
            // In content-viewer mode only free or viewable folios are kept; otherwise a folio also
            // stays if it has an operation in progress, an entitlement type or a price.
            if(_settingsService.isAdobeContentViewer())
            {
                if ((folio.isFree() || folio.isViewable()) && folioMatchesConstraint(folio, filterConstraint))
                {
                    continue;
                }
                else
                {
                    iterator.remove();
                }
            }
            else
            {
                if (!(folio.isViewable() ||
                      folio.getCurrentStateChangingOperation() != null ||
                      folio.isFree() ||
                      !Strings.isNullOrEmpty(folio.getEntitlementType()) ||
                      (!Strings.isNullOrEmpty(folio.getPrice())))
                    || !folioMatchesConstraint(folio, filterConstraint))
                {
                    iterator.remove();
                }
            }
        }
        // Sort...
        Collections.sort(displayableFolios, _folioComparator);
        // Notify 
        if(!displayableFolios.equals(_displayableFolios))
        {
            _displayableFolios = displayableFolios;
            _changedSignal.dispatch(null);
        }
    }

	/**
	 * @return The list of folios to be displayed
	 */
	public List<Folio> getDisplayableFolios() {
		// Null until the first rebuild has run.
		return _displayableFolios;
	}
	
    /**
     * Take a constraint and return whether a folio should be added.
     *
     * @param folio The folio to check for a match
     * @param constraint The typed search text.
     * @return <b>true</b> if folio should be displayed in the results
     */
    private boolean folioMatchesConstraint(Folio folio, CharSequence constraint)
    {
        final boolean result;
        // A null or empty constraint matches every folio.
        if (constraint == null || constraint.length() == 0)
        {
            result = true;
        }
        else
        {
        	// Both sides are upper-cased with the default locale, so matching ignores case; for
        	// example "vol" matches a folio number "VOL 3".
        	final String fragment = constraint.toString().toUpperCase();
            result = ((folio.getMagazineTitle() != null && folio.getMagazineTitle().toUpperCase().contains(fragment)) ||
                      (folio.getFolioNumber() != null && folio.getFolioNumber().toUpperCase().contains(fragment)) ||
                      (folio.getProductId() != null && folio.getProductId().toUpperCase().contains(fragment)));
        }
        return result;
    }
	
	/**
	 * Set the filter constraint for requesting displayable folios.
	 */
	public synchronized void setFilterConstraint(String filterConstraint)
	{
		_filterConstraint = filterConstraint;
	}
	
	/**
	 * @return the current filter constraint for retrieving displayable folios.
	 */
	public synchronized String getFilterConstraint() 
	{
		return _filterConstraint;
	}
	
	/**
	 * Listens to operation add signals and attaches removal handlers to 
	 * folio download and archive operations.
	 */
    private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>()
    {
        @Override
        public void onDispatch(List<Operation<?>> addedOperations)
        {
            // Handle the newly reported operation
            Operation<?> operation = addedOperations.get(0);
            if (operation != null)
            {
                if (operation instanceof FolioDownload)
                {
					((FolioDownload)operation).getRemovedSignal().add(_folioDownloadDoneHandler);
                }
                else if (operation instanceof FolioArchive)
                {
					((FolioArchive)operation).getRemovedSignal().add(_folioArchiveDoneHandler);
                }
            }
        }
    };

	/** Handles on both success and failure when downloading is done */
	private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler 
		= new Signal.Handler<Operation<FolioDownloadProgress>>() 
	{
		@Override
		public void onDispatch (Operation<FolioDownloadProgress> operation)
		{

		}
	};

	/** On archive work done. On both failure and success. */
	private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler
		= new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> operation)
		{

		}
	};

    /** On update operation done. On success */
    private final Signal.Handler<Operation<Void>> _updateDoneHandler
        = new Signal.Handler<Operation<Void>>()
        {
            @Override
            public void onDispatch(Operation<Void> operation)
            {
                // A rebuild is requested only when the operation finished without a throwable.
                if (operation.getThrowable() == null)
                {
                    updateDisplayableFoliosAsync();
                }
            }
        };
	
	/**
	 * Folio comparator used to sort folio collection
	 */
	public final Comparator<Folio> _folioComparator = new Comparator<Folio>()
	{
		@Override
		public int compare(Folio lhs, Folio rhs)
		{
			// Order: newest date first with null dates ahead of all, then magazine title, then
			// folio number, both ignoring case with null first, then stage folios first.
			int order = 0;
			Date lhsDate = lhs.getDate();
			Date rhsDate = rhs.getDate();
			if (lhsDate == null && rhsDate == null)
			{
				order = 0;
			}
			else if (lhsDate == null)
			{
				order = -1;
			}
			else if (rhsDate == null)
			{
				order = 1;
			}
			else
			{
				// Negated so later dates sort before earlier ones.
				order = -((lhsDate).compareTo(rhsDate));
			}
			
			if (order == 0)
			{
				// Next, if both have magazine titles then compare them, or null magazine title is first
				// Compare using case-insensitive type comparator
				String lhsMagazineTitle = lhs.getMagazineTitle();
				String rhsMagazineTitle = rhs.getMagazineTitle();
				
				if (lhsMagazineTitle == null && rhsMagazineTitle == null)
				{
					order = 0;
				}
				else if (lhsMagazineTitle == null)
				{
					order = -1;
				}
				else if (rhsMagazineTitle == null)
				{
					order = 1;
				}
				else
				{
					order = lhsMagazineTitle.compareToIgnoreCase(rhsMagazineTitle);
				}
				
				if (order == 0)
				{
					// Next, if both have folio numbers then compare them, or null folio number is first
					// Compare using case-insensitive type comparator
					String lhsFolioNumber = lhs.getFolioNumber();
					String rhsFolioNumber = rhs.getFolioNumber();
					
					if (lhsFolioNumber == null && rhsFolioNumber == null)
					{
						order = 0;
					}
					else if (lhsFolioNumber == null)
					{
						order = -1;
					}
					else if (rhsFolioNumber == null)
					{
						order = 1;
					}
					else
					{
						order = lhsFolioNumber.compareToIgnoreCase(rhsFolioNumber);
					}
					
					if (order == 0)
					{
						// Next, compare upon stage value, stage folios come first
						Boolean lhsStage = lhs.isStage();
						Boolean rhsStage = rhs.isStage();
						// Arguments are reversed so true sorts before false; isStage must not
						// return null here or this throws.
						order = rhsStage.compareTo(lhsStage);
					}
				}
			}
			return order;
		}		
	};

}
