/*
 * Drives Google Play purchases end to end through the game activity: a request posts work to the
 * main looper, the looper is idled, and Host plays the checkout and returns its result to the
 * activity. The assertions read three places: the transaction holder, the Unity log messages
 * collected by Host, and the store's list of owned products.
 */
package com.obbenex.library.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.InMemoryPlayStore;
import com.obbenex.library.inapppurchase.NFInAppPurchaseManager.Transaction;
import com.seldevex.game.zambo.Host;
import com.seldevex.game.zambo.ZamboGameActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseTest {
    private InMemoryPlayStore playStore;
    private ZamboGameActivity game;

    @Before
    public void startGame() throws Exception {
        // The store must be installed before the activity starts, so that billing setup finds a
        // service to bind.
        playStore = Host.installPlayStore();
        game = Robolectric.buildActivity(ZamboGameActivity.class).setup().get();
    }

    private boolean request(int temporaryTransactionId, int appStoreTypeId, String productId) {
        boolean launched = NFInAppPurchaseManager.requestPurchasementToAppStore(temporaryTransactionId, appStoreTypeId, productId);
        // Idling runs the work the request posted to the main looper, so by the time this returns
        // the checkout has been launched or refused.
        shadowOf(Looper.getMainLooper()).idle();
        return launched;
    }

    private void buy(int temporaryTransactionId, String productId) throws Exception {
        assertTrue(request(temporaryTransactionId, NFAppStoreType.GOOGLE_PLAY.getValue(), productId));
        assertEquals(1100, shadowOf(game).getLastIntentSenderRequest().requestCode);
        Host.checkout(game, playStore);
    }

    private static Transaction[] heldTransactions() {
        Transaction[] held = NFInAppPurchaseTransactionHolder.getTransactionList();
        // Sorting by temporary ID keeps the assertions independent of the order the holder
        // returns.
        Arrays.sort(held, Comparator.comparingInt(Transaction::getTemporaryTransactionId));
        return held;
    }

    @Test
    public void paidPurchasesReachUnityAndAreHeld() throws Exception {
        playStore.setBuyerPays(true);
        buy(41, "gem_pack");
        buy(42, "coin_pack");

        Transaction[] held = heldTransactions();
        assertEquals(2, held.length);
        String[] products = {"gem_pack", "coin_pack"};
        for (int i = 0; i < 2; i++) {
            Transaction transaction = held[i];
            // The receipt is Base64 of the purchase JSON, so decoding it gives the product, the
            // order ID and the payload.
            JSONObject receipt = new JSONObject(new String(android.util.Base64.decode(transaction.getReceiptData(), 0)));
            assertEquals(41 + i, transaction.getTemporaryTransactionId());
            assertEquals(2, transaction.getAppStoreTypeId());
            assertEquals(products[i], transaction.getProductId());
            assertEquals(products[i], receipt.getString("productId"));
            // The developer payload is the temporary ID as text, for example "41" for the first
            // purchase.
            assertEquals("" + (41 + i), receipt.getString("developerPayload"));
            assertEquals(receipt.getString("orderId"), transaction.getTransactionId());
            // The expected message is the error code 0, an empty field, then the temporary ID,
            // product, order ID, receipt and signature, all comma-separated.
            assertEquals("InAppPurchaseManager.onFinishedAppStoreProcess(0,," + (41 + i) + "," + products[i] + "," + transaction.getTransactionId()
                    + "," + transaction.getReceiptData() + "," + transaction.getSignature() + ")", Host.unityMessages().get(i));
        }
        assertEquals(2, Host.unityMessages().size());
        // The store lists no owned products afterwards, so both paid purchases were consumed.
        assertTrue(playStore.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void unpaidCheckoutIsCancelledWithoutAlert() throws Exception {
        // The buyer is not set to pay, so the checkout comes back cancelled.
        buy(7, "gem_pack");

        // Code -1005 is the helper's user-cancelled code; the temporary ID is reported as 0 and
        // all other fields are empty.
        assertEquals(List.of("InAppPurchaseManager.onFinishedAppStoreProcess(-1005,,0,,,,)"), Host.unityMessages());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, heldTransactions().length);
    }

    @Test
    public void ownedProductIsConsumedBeforeItIsBought() throws Exception {
        playStore.setBuyerPays(true);
        assertTrue(request(1, NFAppStoreType.GOOGLE_PLAY.getValue(), "gem_pack"));
        // Calling the store directly pays without returning a result to the activity, so gem_pack
        // stays owned.
        playStore.checkout(); // paid, but the game stopped before the result came back

        buy(2, "gem_pack");

        // The earlier paid gem_pack produces no Unity message; the only message is for ID 2.
        assertEquals(1, Host.unityMessages().size());
        assertTrue(Host.unityMessages().get(0).startsWith("InAppPurchaseManager.onFinishedAppStoreProcess(0,,2,gem_pack,"));
        assertEquals(2, heldTransactions()[0].getTemporaryTransactionId());
    }

    @Test
    public void otherStoreTypesLaunchNothing() {
        // Store type 9 checks a value that matches no named store.
        for (int storeType : new int[] {NFAppStoreType.APPLE_APPSTORE.getValue(), NFAppStoreType.NAVER_APPSTORE.getValue(), 9}) {
            assertFalse(request(3, storeType, "gem_pack"));
        }
        // No checkout was launched for any of the three store types.
        assertNull(shadowOf(game).getLastIntentSenderRequest());
        assertTrue(Host.unityMessages().isEmpty());
    }

    @Test
    public void heldPurchasesAreRemovedOneByOneOrAllTogether() throws Exception {
        playStore.setBuyerPays(true);
        buy(1, "gem_pack");
        buy(2, "coin_pack");
        buy(3, "gem_pack");

        NFInAppPurchaseTransactionHolder.removeTransaction(2);
        // Removing an ID that is not held changes nothing.
        NFInAppPurchaseTransactionHolder.removeTransaction(99);

        Transaction[] held = heldTransactions();
        assertEquals(2, held.length);
        assertEquals(1, held[0].getTemporaryTransactionId());
        assertEquals(3, held[1].getTemporaryTransactionId());

        NFInAppPurchaseTransactionHolder.clearTransactionList();
        assertEquals(0, heldTransactions().length);
    }
}
