/*
 * Base for a billing backend whose static callbacks turn store results into events. Each
 * constructor call makes the new object the single instance that every static method uses, so one
 * must exist before any callback arrives. Callbacks hand events to GameApp.postEvent rather than
 * calling listeners directly. Nothing is posted when no listener is registered.
 */
package mojo.iap;

import mojo.EventDispatcher;
import mojo.GameApp;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@KeepClassMembers
@Keep
public abstract class PurchaseService extends EventDispatcher {
	private static PurchaseService instance;
	private static void dispatchDeferredEvent(EventDispatcher dispatcher, int eventType, Object eventData) {
		GameApp.postEvent(dispatcher, eventType, eventData);
	}

	/**
	 * Set true only by openComplete; isOpen reports it.
	 */
	protected boolean billingSupported;

	public static final int EVENT_OPEN_FAILED = 1;
	public static final int EVENT_OPEN_COMPLETED = 2;
	public static final int EVENT_RESTORE_FAILED = 3;
	public static final int EVENT_RESTORE_COMPLETED = 4;
	public static final int EVENT_UPDATE_TRANSACTION = 5;


    public PurchaseService() {
        super();

        instance = this;
    }

    public final boolean isOpen() {
        return billingSupported;
    }

    public boolean canMakePayments() {
        return true;
    }

    public abstract void open();
    public abstract void requestPurchase(String productIdentifier);
    public abstract void requestRestore(boolean ignored);

    public static void openComplete() {
        // The flag is set even when no listener is registered.
        instance.billingSupported = true;

        if (instance.hasAnyListener()) dispatchDeferredEvent(instance, EVENT_OPEN_COMPLETED, null);
    }

    public static void openFailed() {
        if (instance.hasAnyListener()) dispatchDeferredEvent(instance, EVENT_OPEN_FAILED, null);
    }

    public static void restoreComplete() {
        if (instance.hasAnyListener()) dispatchDeferredEvent(instance, EVENT_RESTORE_COMPLETED, null);
    }

    public static void restoreFailed() {
        if (instance.hasAnyListener()) dispatchDeferredEvent(instance, EVENT_RESTORE_FAILED, null);
    }

    public static void purchaseCompleted(String token) {
        if (instance.hasAnyListener()) {
            final PurchaseTransaction t = new PurchaseTransaction();
            // Completed purchases carry code 0; purchaseFailed without a code uses 3.
            t.code = 0;
            t.token = token;
            dispatchDeferredEvent(instance, EVENT_UPDATE_TRANSACTION, t);
        }
    }

    public static void purchaseFailed(String token) {
        purchaseFailed(token, 3);
    }

    public static void purchaseFailed(String token, int errorCode) {
        if (instance.hasAnyListener()) {
            final PurchaseTransaction t = new PurchaseTransaction();
            t.code = errorCode;
            t.token = token;
            dispatchDeferredEvent(instance, EVENT_UPDATE_TRANSACTION, t);
        }
    }

    public static void updateTransaction(final PurchaseTransaction t) {
        if (instance.hasAnyListener()) dispatchDeferredEvent(instance, EVENT_UPDATE_TRANSACTION, t);
    }

    public static void updateTransactions(final PurchaseTransaction[] transactions) {
        if (instance.hasAnyListener()) {
            // Posts one event per transaction, in array order.
            for (int i = 0; i < transactions.length; i++) {
                final PurchaseTransaction t = transactions[i];
                dispatchDeferredEvent(instance, EVENT_UPDATE_TRANSACTION, t);
            }
        }
    }

}
