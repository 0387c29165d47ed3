/*
 * Runs a store purchase behind a full-screen status message. onSuspend resets the screen, fetches
 * and caches the billing service, and registers this screen as its listener. It then either opens
 * the store or goes straight to startPurchase. startPurchase resolves the product, shows a message
 * and schedules run on the game loop, which sends the request. handleEvent turns store events into
 * a message, a retry or a close, using state 1 while waiting and 2 once finished or failed.
 */
package app.game;

import app.billing.PlayBillingService;
import mojo.Activity;
import mojo.Base;
import mojo.GameApp;
import mojo.Clipping;
import mojo.Platform;
import mojo.iap.Product;
import mojo.iap.PurchaseTransaction;
import app.data.StringTable;
import app.config.StyleSheet;
import app.billing.PlayBillingService;
import app.widget.TextLabel;
import app.widget.TextMeasurer;

public final class PurchaseScreen extends Activity {
   public static PurchaseScreen instance;
   public int state;
   /**
    * Clock value that goBack compares with GameApp.sdkLevel while state is 1; each wait sets it to
    * sdkLevel + 8640.
    */
   public int deadline;
   public String statusText;
   public TextLabel messageText;
   public PlayBillingService billingStore;
   /**
    * Store id of the product being bought; handleEvent accepts only transactions whose token
    * equals it, and onResume clears it.
    */
   public String productId;
   public String fallbackId;
   /**
    * This is set only by a matching successful transaction while fallbackId is set.
    */
   public boolean fallbackUsed;

   @Override
   public final void onFlagCleared(int device, int key) {
      // Only keys 2 and 13 close the screen, and goBack still holds it open during an unexpired
      // wait.
      if (key != 2 && key != 13) {
         return;
      }

      this.goBack();
   }

   @Override
   public final void onEnter() {
      int width = GameApp.width;
      int height = GameApp.height;
      // The whole screen is covered by Clipping.draw before the message is centred on top.
      Clipping.draw(-1610612736, 0.0F, 0.0F, width, height);
      if (this.statusText != null) {
         this.messageText.moveTo(width / 2, height / 2, 48);
      }
   }

   @Override
   public final void onPointerDown(int x, int y) {
      // Taps close the screen only when nothing is pending; in state 1 they are ignored.
      if (this.state != 1) {
         this.goBack();
      }
   }

   @Override
   public final void onViewportChanged(int width, int height) {
      if (this.statusText != null) {
         this.showMessage();
      }
   }

   @Override
   public final void onSuspend() {
      this.state = 0;
      this.statusText = null;
      // The service is fetched once and cached; with none available the screen shows string 47 and
      // ends in state 2.
      if (this.billingStore == null && (this.billingStore = Platform.getBillingManager()) == null) {
         String message = StringTable.getString(47, 0);
         this.state = 2;
         if (!Platform.objectsEqual(this.statusText, message)) {
            this.statusText = message;
            this.showMessage();
         }

         return;
      }

      // Removing before adding leaves a single registration when onSuspend runs again without an
      // onResume in between.
      this.billingStore.removeListener(this);
      this.billingStore.addListener(this);
      if (!this.billingStore.isOpen()) {
         String message = StringTable.getString(43, 0);
         this.state = 1;
         this.deadline = GameApp.sdkLevel + 8640;
         if (!Platform.objectsEqual(this.statusText, message)) {
            this.statusText = message;
            this.showMessage();
         }

         // open is called only after the waiting message is up; a later event 2 reaches
         // handleEvent, which calls startPurchase with productId.
         this.billingStore.open();
         return;
      }

      this.startPurchase(this.productId);
   }

   public final void startPurchase(String storeId) {
      // An unknown store id returns silently, leaving state, message and productId untouched.
      Product product = Product.findByStoreId(storeId);
      if (product == null) {
         return;
      }

      // productId takes the product's own storeId, the value later compared against transaction
      // tokens.
      this.productId = product.storeId;
      if (!this.billingStore.canMakePayments()) {
         String message = StringTable.getString(47, 0);
         this.state = 2;
         if (!Platform.objectsEqual(this.statusText, message)) {
            this.statusText = message;
            this.showMessage();
         }

         return;
      }

      String message = StringTable.getString(44, 0);
      this.state = 1;
      this.deadline = GameApp.sdkLevel + 8640;
      if (!Platform.objectsEqual(this.statusText, message)) {
         this.statusText = message;
         this.showMessage();
      }

      // The request is deferred: the game loop later calls run, which asks the platform billing
      // manager for productId.
      GameApp.gameLoop.invokeLater(this);
   }

   public final void showMessage() {
      TextMeasurer font = StyleSheet.altFont;
      // Text wraps at 80% of the screen width, e.g. 1024 on a width of 1280; the renderer is
      // created on first use and then reused.
      String wrapped = font.wrapText(GameApp.width * 80 / 100, this.statusText);
      if (this.messageText == null) {
         this.messageText = font.createRenderer();
      }

      this.messageText.setText(16, wrapped);
   }

   @Override
   public final void handleEvent(int event, Object source, Object data) {
      if (source == this.billingStore) {
         if (event != 1) {
            if (event != 2) {
               if (event == 5) {
                  PurchaseTransaction transaction = (PurchaseTransaction) data;
                  String productId = this.productId;
                  // Transactions for another product, or any arriving after onResume cleared
                  // productId, are ignored.
                  if (productId != null && productId.equals(transaction.token)) {
                     if (transaction.code == 0) {
                        // With fallbackId set, a successful transaction shows the fallbackId
                        // string as the message, sets fallbackUsed and keeps the screen open in
                        // state 2.
                        String successText = this.fallbackId;
                        if (successText != null) {
                           this.fallbackUsed = true;
                           this.state = 2;
                           if (Platform.objectsEqual(this.statusText, successText)) {
                              return;
                           }

                           this.statusText = successText;
                           this.showMessage();
                           return;
                        }
                     }

                     // A failed or unpaid purchase shows the failure text while the store comes back.
                     String currentText = transaction.code == 0 ? this.statusText : Base.NLS("Purchase Failed");
                     this.state = 2;
                     if (!Platform.objectsEqual(this.statusText, currentText)) {
                        this.statusText = currentText;
                        this.showMessage();
                     }

                     // state is already 2 here, so goBack closes the screen at once.
                     this.goBack();
                  }
               }
            } else {
               // Event 2 retries the purchase for the current productId.
               this.startPurchase(this.productId);
            }
         } else {
            // Event 1 ends in state 2 with string 47; the screen stays until a tap or key closes
            // it.
            String message = StringTable.getString(47, 0);
            this.state = 2;
            if (!Platform.objectsEqual(this.statusText, message)) {
               this.statusText = message;
               this.showMessage();
            }
         }
      }
   }

   @Override
   public final void run() {
      Platform.getBillingManager().requestPurchase(this.productId);
   }

   @Override
   public final void goBack() {
      // A close is refused only while waiting in state 1 before deadline; states 0 and 2 close at
      // once.
      if (this.state == 1 && GameApp.sdkLevel < this.deadline) {
         return;
      }

      super.goBack();
   }

   @Override
   public final void onResume() {
      // Clearing productId makes late transaction events fail the match in handleEvent;
      // billingStore stays cached for the next onSuspend.
      this.productId = null;
      PlayBillingService manager = this.billingStore;
      if (manager != null) {
         manager.removeListener(this);
      }
   }
}
