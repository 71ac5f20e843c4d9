/*
 * Checks the launcher deck screen end to end. Each test starts the activity with Robolectric and
 * runs the main looper through Host until the grid's adapter has filled. It then reads decks from
 * the adapter data, their cells from the RecyclerView and dialogs from the support fragment
 * manager. Before each test, up gives it a fresh store and decks server and runs GameManager.clear
 * on the application. Tests that need the server missing or the store failing change Host before
 * start.
 */
package com.ralvilia.ipuke.deckSetup;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvilia.ipuke.Host;
import com.ralvilia.ipuke.R;
import com.ralvilia.ipuke.host.StoreBillingService;
import com.ralvilia.ipuke.selectPlayers.PlayersSelectActivity;
import com.ralvilia.ipuke.structure.CardPackage;
import com.ralvilia.ipuke.structure.Game;
import com.ralvilia.ipuke.structure.GameManager;
import com.ralvilia.ipuke.structure.sugarRecords.CardPackageRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher screen from the app's start, against the decks server and store stand-ins. The
 * bundled decks are Warm Up (6 cards), Party Animals and Truth Time; the server has Warm Up at
 * version 2 with 7 cards, sells Night Out (new, $1.99), Couples ($2.99) and Road Trip ($0.99), and
 * gives House Party as deck 2 to everyone.
 */
@RunWith(RobolectricTestRunner.class)
public class DeckSetupActivity2Test {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private DeckSetupActivity2 mActivity;

    @Before
    public void up() throws Exception {
        Host.up();
        // Clearing before each start lets firstRunSeedsBundledDecksAsOwned expect exactly three
        // records.
        GameManager.clear(mApp);
    }

    @After
    public void down() {
        // Lets ButterKnife's click debouncing re-arm (a posted task) before the next test.
        Host.until(() -> true);
        // A test that already called Host.down, such as serverDownShowsCheckYourNetwork, has left
        // server null, and Host.down then does nothing.
        Host.down();
    }

    @Test
    public void firstRunSeedsBundledDecksAsOwned() {
        start();
        assertEquals(3, CardPackageRecord.getAll().size());
        for (String name : Arrays.asList("Warm Up", "Party Animals", "Truth Time")) {
            assertTrue(name, deck(name).isOwned());
        }
        View cell = cell("Party Animals");
        assertEquals("5 cards", text(cell, R.id.deck_cards_number));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.checkbox_use_deck).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.price).getVisibility());
    }

    @Test
    public void ownedDeckUpdatedFromServer() {
        start();
        // The bundled Warm Up has 6 cards, so version 2 and 7 cards show that the server's copy
        // replaced both the stored record and the shown count.
        assertEquals(2, CardPackageRecord.findByPackageId(1).getVersion());
        assertEquals(7, deck("Warm Up").getCards().size());
        assertEquals("7 cards", text(cell("Warm Up"), R.id.deck_cards_number));
    }

    @Test
    public void decksForSaleListedWithStorePricesNewFirst() {
        start();
        // The expected order is the new deck for sale first, then the owned decks in bundled
        // order, then the other decks for sale.
        assertEquals(Arrays.asList("Night Out", "Warm Up", "Party Animals", "Truth Time", "Couples", "Road Trip"), names());
        // Equal sizes mean no extra progress row is left in the grid.
        assertEquals(adapter().getData().size(), adapter().getItemCount());
        assertTrue(deck("Night Out").isNew());
        assertEquals("$2.99", deck("Couples").getPrice());
        assertEquals("$0.99", deck("Road Trip").getPrice());
        View cell = cell("Night Out");
        assertEquals("$1.99", text(cell, R.id.price));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.new_marker).getVisibility());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.locked).getVisibility());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.checkbox_use_deck).getVisibility());
        assertEquals(View.GONE, cell("Road Trip").findViewById(R.id.new_marker).getVisibility());

        // Rebinding the row keeps one pulse on its NEW marker, not one more each time.
        CardPackageAdapter.CardPackageViewHolder row = (CardPackageAdapter.CardPackageViewHolder)
                mActivity.mGrid.findContainingViewHolder(cell("Night Out"));
        // A first bind makes sure the pulse is running before the count is taken, so the two binds
        // after it must add no animator.
        adapter().bindViewHolder(row, 0);
        int running = ValueAnimator.getCurrentAnimationsCount();
        adapter().bindViewHolder(row, 0);
        adapter().bindViewHolder(row, 0);
        assertEquals(running, ValueAnimator.getCurrentAnimationsCount());
    }

    @Test
    public void detailsDialogForOwnedAndForSaleDeck() {
        start();
        cell("Warm Up").findViewById(R.id.deck_details_btn).performClick();
        View dialog = details();
        assertEquals("Warm Up", text(dialog, R.id.product_title));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.owned).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.purchase_btn).getVisibility());
        dialog.findViewById(R.id.ok_btn).performClick();
        // The dialog must be gone before the next click, or details() could return this one, found
        // under the same DETAILS tag.
        Host.until(() -> detailsFragment() == null);

        // On a deck for sale the name opens its details; on an owned deck the same tap selects it,
        // as nextNeedsADeckThenBuildsTheGameAndOpensPlayers uses.
        cell("Night Out").findViewById(R.id.deck_name).performClick();
        dialog = details();
        assertEquals("Night Out", text(dialog, R.id.product_title));
        assertEquals("Dares for the bar and the club.", text(dialog, R.id.product_description));
        assertEquals(View.GONE, dialog.findViewById(R.id.owned).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.purchase_btn).getVisibility());
        assertEquals("$1.99", text(dialog, R.id.purchase_btn));
    }

    @Test
    public void buyingIsUnpaidUnlessTheTestPays() {
        start();
        buy("Night Out");
        // Without pay the store returns no purchase for the buy, so after a short settle nothing
        // is owned or stored.
        Host.settle(300);
        assertFalse(deck("Night Out").isOwned());
        assertNull(Host.store.purchaseResult("deck_4"));
        assertNull(CardPackageRecord.findByPackageId(4));

        // Paying first makes the store hold a result for deck_4. The test hands that result to the
        // screen itself, since no store screen runs here.
        Host.store.pay("deck_4");
        buy("Night Out");
        mActivity.onActivityResult(DeckSetupActivity2.REQUEST_PURCHASE, Activity.RESULT_OK,
                Host.store.purchaseResult("deck_4"));
        Host.until(() -> deck("Night Out").isOwned());
        assertEquals(0, names().indexOf("Night Out"));
        // The record keeps its cards as one comma-separated string; 6 entries mean the bought
        // deck's cards were fetched from the server.
        assertEquals(6, CardPackageRecord.findByPackageId(4).getCards().split(",").length);
        View cell = cell("Night Out");
        assertEquals(View.VISIBLE, cell.findViewById(R.id.checkbox_use_deck).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.price).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.new_marker).getVisibility());
    }

    @Test
    public void restorePurchasesWithNoneAndWithSome() {
        start();
        mActivity.findViewById(R.id.btn_restore_purchase).performClick();
        // With nothing bought, restore still adds House Party, which the server gives everyone,
        // and keeps Road Trip listed. Party Animals is expected to drop out of the list.
        Host.until(() -> names().contains("House Party") && names().contains("Road Trip"));
        assertFalse(names().contains("Party Animals"));
        assertEquals(6, deck("House Party").getCards().size());

        holdPurchase("deck_5");
        mActivity.findViewById(R.id.btn_restore_purchase).performClick();
        // With deck_5 held, restore makes Couples owned, while Road Trip, never bought, stays for
        // sale.
        Host.until(() -> names().contains("Couples") && deck("Couples").isOwned() && names().contains("Road Trip"));
        assertEquals(6, CardPackageRecord.findByPackageId(5).getCards().split(",").length);
        assertFalse(deck("Road Trip").isOwned());
    }

    @Test
    public void consumeUsesUpStorePurchases() {
        // The purchase is held before start, so it already exists when the screen first reaches
        // the store.
        holdPurchase("deck_5");
        start();
        mActivity.findViewById(R.id.consume).performClick();
        assertEquals("CONSUMING...", ShadowToast.getTextOfLatestToast());
        // The first toast is shown at once by the click; the second comes after the store has
        // consumed, and from then on it holds no result for deck_5.
        Host.until(() -> "CONSUMED".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Host.store.purchaseResult("deck_5"));
    }

    @Test
    public void nextNeedsADeckThenBuildsTheGameAndOpensPlayers() {
        start();
        mActivity.findViewById(R.id.btn_next).performClick();
        // With no deck selected, Next only shows a toast and starts nothing.
        assertEquals(mApp.getString(R.string.message_empty_deck), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // The settings are written before Next so the game built then reads 15 and 40 from them.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putInt("maxPoints", 15).putInt("wildcardChance", 40).commit();
        cell("Warm Up").findViewById(R.id.deck_name).performClick();
        // Selection may land after the click, so the test waits for it before pressing Next.
        Host.until(() -> deck("Warm Up").isSelected());
        mActivity.findViewById(R.id.btn_next).performClick();

        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PlayersSelectActivity.class.getName(), next.getComponent().getClassName());
        Game game = GameManager.getGame(mApp);
        // 7 is the count of the server's Warm Up, so the game is built from the updated deck and
        // not from the bundled 6 cards.
        assertEquals(7, game.getDeck().getDeckSize());
        assertEquals(Arrays.asList("Warm Up"), game.getDeck().getPackages());
        assertEquals(15, game.getMaxPoints());
        assertEquals(40, game.getSpecialDeck().getSpecialCardProbability());
    }

    @Test
    public void serverDownShowsCheckYourNetwork() {
        Host.down();
        // With the server down the grid holds only the three bundled decks, and Warm Up keeps its
        // bundled 6 cards.
        start();
        assertEquals("Check your network", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Warm Up", "Party Animals", "Truth Time"), names());
        assertEquals(3, adapter().getItemCount());
        assertEquals(6, deck("Warm Up").getCards().size());
    }

    @Test
    public void storeFailingShowsItsToast() throws Exception {
        // This store answers every SKU details request with a non-zero response code, whatever it
        // is asked.
        StoreBillingService failing = new StoreBillingService(mApp) {
            @Override
            public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 6);
                return answer;
            }
        };
        // Registering this bind intent makes the app's connection to the store get the failing
        // service instead of the one Host.up handed over.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Store"), failing);
        start();
        assertEquals("Couldn't fetch your inventory", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Warm Up", "Party Animals", "Truth Time"), names());
        assertEquals(3, adapter().getItemCount());
    }

    /** Starts the screen and waits until its progress row is gone. */
    private void start() {
        mActivity = Robolectric.buildActivity(DeckSetupActivity2.class).setup().get();
        // Both conditions are needed: the data may already be filled while the item count still
        // includes the progress row.
        Host.until(() -> adapter().getData().size() > 0 && adapter().getItemCount() == adapter().getData().size());
    }

    private CardPackageAdapter adapter() {
        return (CardPackageAdapter) mActivity.mGrid.getAdapter();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (CardPackage p : adapter().getData()) {
            names.add(p.getName());
        }
        return names;
    }

    private CardPackage deck(String name) {
        // An unknown name gives index -1, and get then throws IndexOutOfBoundsException.
        return adapter().getData().get(names().indexOf(name));
    }

    /** The grid cell of the named deck, scrolled into view. */
    private View cell(String name) {
        final int position = names().indexOf(name);
        mActivity.mGrid.scrollToPosition(position);
        // The scroll takes effect on a later layout pass, so the test waits until the holder
        // exists.
        Host.until(() -> mActivity.mGrid.findViewHolderForAdapterPosition(position) != null);
        return mActivity.mGrid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private DialogFragment detailsFragment() {
        return (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("DETAILS");
    }

    private View details() {
        // A fragment found by tag may not have built its view yet, so both must be present.
        Host.until(() -> detailsFragment() != null && detailsFragment().getView() != null);
        return detailsFragment().getView();
    }

    /** Opens the deck's details and taps its price. */
    private void buy(String name) {
        cell(name).findViewById(R.id.deck_name).performClick();
        details().findViewById(R.id.purchase_btn).performClick();
        // Returns only once the dialog has closed after the tap.
        Host.until(() -> detailsFragment() == null);
    }

    /** The store holds a paid purchase of the SKU, as after buying it on another install. */
    private static void holdPurchase(String sku) {
        Host.store.pay(sku);
        // Asking for the buy intent after paying, with no activity result delivered, leaves the
        // purchase held by the store but not yet known to the app.
        Host.store.getBuyIntent(3, RuntimeEnvironment.getApplication().getPackageName(), sku, "inapp", "");
    }
}
