package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.library.FolioOpenController;
import com.brironix.subaru.drive.android.model.Folio;

import javax.inject.Inject;

/**
 * The operation for viewing a folio.
 * 
 */
public class ViewFolio extends Operation<Void> {
	
	/**
	 * Constructor
	 * 
	 * @param folio
	 *            The folio to be viewed.
	 */
	protected ViewFolio(Folio folio) {
		// The folio is the owner, so the operation is tied to the folio being opened rather than
		// to the library.
		super(false);
		this._folio = folio;
	}
	
	@Override
	public void postConstruct() {
		super.postConstruct();
		this.setOwner(_folio);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brironix.subaru.drive.android.library.operation.Operation
	 * #doWork()
	 */
	@Override
	protected void doWork() throws Throwable {
		// Opening is delegated entirely; any exception from the controller propagates out of
		// doWork.
		_folioOpenController.openFolio(_folio);
	}
	
	// dependencies
	/** Injected FolioOpenController. */
	@Inject
	FolioOpenController _folioOpenController;
	
	// internal participants
	/** The folio to be opened. */
	Folio _folio;
}
