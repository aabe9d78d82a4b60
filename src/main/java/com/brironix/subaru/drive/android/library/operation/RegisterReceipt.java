/*
 * Runs after a purchase to record the buyer's entitlement. OperationFactory builds it with a folio
 * and receipt, injection supplies EntitlementService, and postConstruct makes the folio its owner.
 * doWork registers the receipt either as a subscription or against the folio's id, then writes the
 * entitlement type into the folio and saves it.
 */
package com.brironix.subaru.drive.android.library.operation;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.entitlement.EntitlementService;
import com.brironix.subaru.drive.android.model.Folio;
import com.brironix.subaru.drive.android.model.vo.FolioDescriptor;
import com.brironix.subaru.drive.android.purchasing.Product;
import com.brironix.subaru.drive.android.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Registers a folio's receipt with an entitlement service.
 */
public class RegisterReceipt extends Operation<Void> {
   @Inject
   EntitlementService _entitlementService;
   
   private Folio _folio;
   private Receipt _receipt;
   
   protected RegisterReceipt(Folio folio, Receipt rec) {
      super(true);
      _folio = folio;
      _receipt = rec;
   }

   @Override
   public void postConstruct() {
      super.postConstruct();
      // Ownership is set after the superclass setup runs, matching the order FolioParse uses in
      // OperationFactory.
      setOwner(_folio);
   }
   
   @Override
   protected void doWork() throws Throwable {
      // Subscription receipts are registered without a folio id; every other type is tied to this
      // folio's id.
      if(_receipt.type == Product.Type.SUBSCRIPTION) {
         _entitlementService.registerSubscriptionReceipt(_receipt);
      } else {
         _entitlementService.registerReceipt(_folio.getId(), _receipt);
      }
      
      final FolioDescriptor updateData = new FolioDescriptor();
      updateData.id = _folio.getId();
      // Any type other than SUBSCRIPTION is recorded as "receipt".
      updateData.entitlementType = _receipt.type==Product.Type.SUBSCRIPTION ? "subscription" : "receipt";
      // _key is inherited from Operation and passed along with the update.
      _folio.updateWith(_key, updateData);
      try {
         _folio.persist();
      } catch (SQLException e) {
         DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
      }
   }

}
