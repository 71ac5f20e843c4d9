/*
 * Shows a two-column grid of card packages the user owns plus packages offered for sale, and turns
 * the selected packages into the deck for a new game. Loading runs in stages. Owned packages come
 * from the local SugarRecord database, which is seeded from assets when empty. Their ids and
 * versions are then posted for updates, which a background task writes back to the database. Only
 * after that are products fetched and matched against the billing inventory to build the for-sale
 * list. Purchases arrive as local broadcasts that start the billing flow, and restores feed their
 * server reply through the same update path as owned data.
 */
package com.ralvilia.ipuke.deckSetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralvilia.ipuke.R;
import com.ralvilia.ipuke.iab.IabHelper;
import com.ralvilia.ipuke.iab.IabResult;
import com.ralvilia.ipuke.iab.Inventory;
import com.ralvilia.ipuke.iab.Purchase;
import com.ralvilia.ipuke.iab.SkuDetails;
import com.ralvilia.ipuke.network.IPukeGsonRequest;
import com.ralvilia.ipuke.network.VolleyHelper;
import com.ralvilia.ipuke.selectPlayers.PlayersSelectActivity;
import com.ralvilia.ipuke.structure.AdviceCollection;
import com.ralvilia.ipuke.structure.CardDeck;
import com.ralvilia.ipuke.structure.CardPackage;
import com.ralvilia.ipuke.structure.Game;
import com.ralvilia.ipuke.structure.GameManager;
import com.ralvilia.ipuke.structure.SpecialCardDeck;
import com.ralvilia.ipuke.structure.dto.CardDto;
import com.ralvilia.ipuke.structure.dto.CardPackageDto;
import com.ralvilia.ipuke.structure.dto.GoogleReceiptsDto;
import com.ralvilia.ipuke.structure.dto.ProductPackageDto;
import com.ralvilia.ipuke.structure.dto.TranslationDto;
import com.ralvilia.ipuke.structure.mixpanel.DeckPurchased;
import com.ralvilia.ipuke.structure.mixpanel.Tracker;
import com.ralvilia.ipuke.structure.sugarRecords.AbsTranslation;
import com.ralvilia.ipuke.structure.sugarRecords.AssetReader;
import com.ralvilia.ipuke.structure.sugarRecords.CardPackageDescriptionRecord;
import com.ralvilia.ipuke.structure.sugarRecords.CardPackageRecord;
import com.ralvilia.ipuke.structure.sugarRecords.CardPackageTitleRecord;
import com.ralvilia.ipuke.structure.sugarRecords.CardRecord;
import com.ralvilia.ipuke.structure.sugarRecords.CultureHelper;
import com.ralvilia.ipuke.structure.sugarRecords.SubtitleRecord;
import com.ralvilia.ipuke.structure.sugarRecords.TitleRecord;
import com.ralvilia.ipuke.toolbox.DrunkVisionUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.orm.SugarTransactionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class DeckSetupActivity2 extends AppCompatActivity {
    public static final int REQUEST_DETAILS = 122;
    /**
     * Request code passed to launchPurchaseFlow; the billing result comes back through
     * onActivityResult, which hands it to mHelper.
     */
    public static final int REQUEST_PURCHASE = 889;

    /**
     * Package-private, not private, because the view binder in this package assigns these fields
     * directly.
     */
    @Bind(R.id.gridView) RecyclerView mGrid;
    @Bind(R.id.progress) View mProgress;

    private BroadcastReceiver purchaseReceiver;

    private boolean isResumed = false;

    /**
     * mOwnedPackages holds the owned view models shown in the grid, and sale items are filtered
     * against it. mTempOwnedPackages holds the raw database records, which decide whether the
     * local loader runs and which ids go into the update request.
     */
    List<CardPackage> mOwnedPackages;
    List<CardPackageRecord> mTempOwnedPackages;

    /**
     * mTempPackagesForSale keeps the server product list between the products response and the
     * inventory callback, which reads it by index. mPackagesForSale is the filtered result
     * appended to the grid.
     */
    List<CardPackage> mPackagesForSale;
    List<ProductPackageDto> mTempPackagesForSale;

    private Response.Listener<CardPackageDto[]> mOnUpdatesSuccess = new Response.Listener<CardPackageDto[]>() {
        @Override
        public void onResponse(final CardPackageDto[] response) {
            // Saves the server's packages off the main thread. This listener also handles restore
            // replies and the full deck list, so all three paths end in onOwnedDataAvailable.
            CardsDbUpdater updater = new CardsDbUpdater();
            updater.execute(response);
        }
    };

    private Response.ErrorListener mOnUpdatesError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Only the adapter's loading indicator is hidden; whatever the grid already shows
            // stays.
            CardPackageAdapter adapter = ((CardPackageAdapter) mGrid.getAdapter());
            adapter.setProgressVisible(false);
            Toast.makeText(DeckSetupActivity2.this, "Check your network", Toast.LENGTH_SHORT).show();
        }
    };

    private Response.Listener<ProductPackageDto[]> mOnProductsSuccess = new Response.Listener<ProductPackageDto[]>() {
        @Override
        public void onResponse(final ProductPackageDto[] response) {
            // Arrays.asList gives a fixed-size list backed by the response array, kept so the
            // inventory callback can pair each product with its SKU details.
            mTempPackagesForSale = Arrays.asList(response);

            // One store item id per product, in response order; the inventory query asks the store
            // for details of exactly these SKUs.
            ArrayList<String> skus = new ArrayList<>(response.length);
            for (int i = 0, count = response.length; i < count; i++) {
                skus.add(response[i].getStoreItemId());
            }

            // When billing setup has not finished, the product list is kept but no inventory query
            // runs, so no sale items are added from this response.
            if (mHelper.isSetupDone()) {
                mHelper.queryInventoryAsync(true, skus, mOnInventoryQueried);
            }
        }
    };


    private IabHelper.QueryInventoryFinishedListener mOnInventoryQueried =
            new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    // A failed query hides the spinner and shows a toast. On success, only
                    // products the store returned details for, and whose package is not already
                    // owned, become sale items.
                    if (result.isSuccess()) {
                        ArrayList<CardPackage> stuffForSale = new ArrayList<>();

                        Locale currentLocale = getResources().getConfiguration().locale;

                        for (int i = 0, count = mTempPackagesForSale.size(); i < count; i++) {
                            CardPackageDto cp = mTempPackagesForSale.get(i).getObject();

                            SkuDetails skuDetails = inv.getSkuDetails(mTempPackagesForSale.get(i).getStoreItemId());

                            if (skuDetails != null) {
                                CardPackage item = new CardPackage();

                                // Two indexes into the same translation list: one best matching
                                // the device locale, one for US English, which fills the English
                                // name stored beside the localized one.
                                int bestTranslationIndex = CultureHelper.getBestTranslationIndex(TranslationDto.class, currentLocale, cp.getTranslations(), true);
                                int bestTranslationIndexEnglish = CultureHelper.getBestTranslationIndex(TranslationDto.class, Locale.US, cp.getTranslations(), true);

                                // Only the id is set before the ownership check. indexOf compares
                                // with CardPackage.equals against the owned list, and a match
                                // skips the product.
                                item.setId(cp.getId());

                                if (mOwnedPackages.indexOf(item) > -1) {
                                    continue;
                                }

                                item.setName(cp.getTranslations().get(bestTranslationIndex).getName());
                                item.setNameEnglish(cp.getTranslations().get(bestTranslationIndexEnglish).getName());
                                item.setDescription(cp.getTranslations().get(bestTranslationIndex).getDescription());
                                item.setOwned(false);
                                item.setPriceValue(skuDetails == null ? 0.0 : skuDetails.getPriceValue());
                                item.setIconUrl(cp.getIcon());
                                item.setCardsNumber(cp.getSize());
                                item.setPrice(skuDetails == null ? "0.00" : skuDetails.getPrice());
                                // Color.parseColor throws IllegalArgumentException on a color
                                // string it cannot parse, and nothing in this callback catches it.
                                item.setPrimaryColor(Color.parseColor(cp.getPrimary_color()));
                                item.setSecondaryColor(Color.parseColor(cp.getSecondary_color()));
                                item.setAccentColor(Color.parseColor(cp.getAccent_color()));
                                item.setSku(skuDetails == null ? mTempPackagesForSale.get(i).getStoreItemId() : skuDetails.getSku());
                                item.setNew(cp.isNew());

                                stuffForSale.add(item);
                            }
                        }

                        // Appended after the owned packages, so owned decks always come first in
                        // the grid.
                        onSaleDataAvailable(stuffForSale);
                    } else {
                        ((CardPackageAdapter) mGrid.getAdapter()).setProgressVisible(false);
                        Toast.makeText(DeckSetupActivity2.this, "Couldn't fetch your inventory", Toast.LENGTH_SHORT).show();
                    }
                }
            };

    private Response.ErrorListener mOnProductsError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            CardPackageAdapter adapter = ((CardPackageAdapter) mGrid.getAdapter());
            adapter.setProgressVisible(false);
            Toast.makeText(DeckSetupActivity2.this, "Check your network", Toast.LENGTH_SHORT).show();
        }
    };

    Response.Listener<ProductPackageDto> onPurchaseComplete = new Response.Listener<ProductPackageDto>() {
        @Override
        public void onResponse(final ProductPackageDto response) {
            Log.d("IPUKE", new Gson().toJson(response));
            // The server answers a receipt with the bought product. Its package is saved locally
            // off the main thread, then moved from the sale list to the owned list.
            PurchasePersister task = new PurchasePersister();
            task.execute(response.getObject());
        }
    };

    Response.ErrorListener onPurchaseError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    @OnClick(R.id.btn_restore_purchase)
    public void onRestore() {
        restorePurchases();
    }

    @OnClick(R.id.btn_next)
    public void onNext() {
        // Player selection opens only when initCardDeck built a non-empty deck; otherwise
        // initCardDeck has already shown the empty-deck message.
        if (initCardDeck()) {
            Intent i = new Intent(this, PlayersSelectActivity.class);
            startActivity(i);
        }
    }

    // Consumes every owned purchase
    @OnClick(R.id.consume)
    public void onConsume() {
        Toast.makeText(this, "CONSUMING...", Toast.LENGTH_SHORT).show();
        // Queries the inventory, then passes all its purchases to consumeAsync in one batch. The
        // finished toast appears whatever the individual results are. Consumed items leave the
        // store inventory, so a later restore no longer returns them.
        mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                List<Purchase> ps = inv.getAllPurchases();
                mHelper.consumeAsync(ps, new IabHelper.OnConsumeMultiFinishedListener() {
                    @Override
                    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                        Toast.makeText(DeckSetupActivity2.this, "CONSUMED", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private IabHelper mHelper;

    /**
     * Preference key holding a marker int written once by LocalDataLoader; the stored value
     * decides whether bundled decks are read in full.
     */
    public static final String KEY_HAD_INSTALLATION = "puff";

    private DrunkVisionUtil mDrunkVision;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this runs ahead of
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_deck_setup_2);
        // Binding needs the inflated layout, so it must follow setContentView and come before any
        // use of mGrid or mProgress.
        ButterKnife.bind(this);

        getWindow().setBackgroundDrawable(null);

        mDrunkVision = new DrunkVisionUtil(findViewById(R.id.container), findViewById(R.id.blur_container));

        // Created here, registered in onStart and unregistered in onStop, so purchase broadcasts
        // are handled only while the activity is started.
        purchaseReceiver = new PurchaseBroadcastReceiver();

        // Billing setup is asynchronous, so isSetupDone may still be false when the products
        // response arrives.
        initIab();
        mGrid.setLayoutManager(new GridLayoutManager(this, 2));

        // With no owned data held, the adapter starts empty and the staged load begins.
        if (mOwnedPackages == null) {
            showProgress();
            mGrid.setAdapter(new CardPackageAdapter(null, getSupportFragmentManager()));
            fetchOwnedData();
        } else {
            // With owned data already held, the grid is rebuilt from it, and the sale list is
            // fetched only if it is missing.
            showGrid();
            CardPackageAdapter adapter = new CardPackageAdapter(mOwnedPackages, getSupportFragmentManager());
            mGrid.setAdapter(adapter);
            if (mPackagesForSale == null) {
                fetchPackagesForSale();
            } else {
                adapter.addData(mPackagesForSale);
                adapter.setProgressVisible(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded so the listener given to launchPurchaseFlow with
        // REQUEST_PURCHASE can be called.
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Filtered on the same action string that PurchaseBroadcastReceiver checks again on
        // receipt.
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseReceiver,
                new IntentFilter("ACTION_PURCHASE"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseReceiver);
    }

    private void initIab() {
        mHelper = new IabHelper(this);

        Log.i("Iab", "setting up...");
        // A setup failure is only logged; later billing calls still go to this helper.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.d("iPuke iab", "Problem setting up In-app Billing: " + result);
                    }
                    if (mOwnedPackages != null) {
                    }
                }
            });
    }

    @Override
    protected void onDestroy() {
        // The helper is released before super.onDestroy, which ends its billing connection with
        // the activity.
        mHelper.dispose();
        super.onDestroy();
    }

    /**
     * showProgress and showGrid toggle the two views as a pair, so exactly one of them is visible.
     */
    private void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
        mGrid.setVisibility(View.GONE);
    }

    private void showGrid() {
        mProgress.setVisibility(View.GONE);
        mGrid.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    public void restorePurchases() {
    	// An IllegalStateException from starting the query is dropped, so the tap has no effect
    	// when the query cannot start.
    	try {
	        mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
	            @Override
	            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
	                // The list may be empty, which makes onPurchaseDone request the full deck list
	                // instead of a restore.
	                onPurchaseDone(inv.getAllPurchases());
	            }
	        });
	    } catch (IllegalStateException e){}
    }


    /**
     * Builds a deck from the selected packages among all adapter data, owned and for sale, and
     * stores it with new special deck and advice objects in the shared game. Stored preferences
     * override the game's defaults only when positive. For example, a missing maxPoints reads as
     * -1 and a stored 0 is also ignored, so the game keeps its own limit; a stored 15 sets the
     * maximum to 15.
     */
    public boolean initCardDeck() {
        CardDeck deck = new CardDeck();
        SpecialCardDeck specialDeck = new SpecialCardDeck();

        AdviceCollection advices = new AdviceCollection();

        List<CardPackage> packages = ((CardPackageAdapter) mGrid.getAdapter()).getData();
        for (CardPackage p : packages) {
            if (p.isSelected()) {
                deck.addPackage(p);
            }
        }

        if (deck.getDeckSize() == 0) {
            Toast.makeText(DeckSetupActivity2.this, R.string.message_empty_deck, Toast.LENGTH_SHORT).show();

            return false;
        } else {
            Game game = GameManager.getGame(DeckSetupActivity2.this);
            game.setDeck(deck);
            game.setSpecialDeck(specialDeck);
            game.setAdvices(advices);


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DeckSetupActivity2.this);

            int amount = prefs.getInt("maxPoints", -1);
            int chance = prefs.getInt("wildcardChance", -1);

            if (amount > 0) {
                game.setMaxPoints(amount);
            }

            if (chance > 0) {
                game.getSpecialDeck().setSpecialCardProbability(chance);
            }

            return true;
        }
    }

    /**
     * Runs in the background. It writes the marker preference on the first run, then returns the
     * stored package records or, when there are none, seeds the database from bundled assets.
     */
    private class LocalDataLoader extends AsyncTask<Void, Void, List<CardPackageRecord>> {
        @Override
        protected List<CardPackageRecord> doInBackground(Void... params) {
            boolean fullLoad = true;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DeckSetupActivity2.this);

            // The key is missing only until the first write. The marker records whether card rows
            // already existed at that moment.
            if (!prefs.contains(KEY_HAD_INSTALLATION)) {
                boolean hadInstallation;

                long count = SugarRecord.count(CardRecord.class);

                if (count > 0L) {
                    hadInstallation = true;
                } else {
                    hadInstallation = false;
                }

                // nextInt(12446) yields 0 to 12445, so it never equals the fixed value. fullLoad
                // is therefore true only when cards already existed on the first run.
                int data = hadInstallation ? 12447 : new Random(System.currentTimeMillis()).nextInt(12446);
                prefs.edit().putInt(KEY_HAD_INSTALLATION, data).apply();
            }

            int data = prefs.getInt(KEY_HAD_INSTALLATION, -556);

            fullLoad = data == 12447;

            // Assigned from the background thread; onPostExecute then replaces it with the
            // returned list.
            mTempOwnedPackages = CardPackageRecord.getAll();

            if (mTempOwnedPackages == null || mTempOwnedPackages.size() <= 0) {
                // No local cards, initializing db
                return updatePackagesDb(AssetReader.readDecksFromAssets(DeckSetupActivity2.this, fullLoad));
            } else {
                return mTempOwnedPackages;
            }
        }

        @Override
        protected void onPostExecute(List<CardPackageRecord> cardPackages) {
            super.onPostExecute(cardPackages);
            // With records present, the fetchOwnedData call below takes its update-request branch
            // instead of starting this loader again.
            mTempOwnedPackages = cardPackages;

            List<CardPackage> local = new ArrayList<>();

            for (CardPackageRecord r : cardPackages) {
                // Every stored package is owned by definition, so each view model is marked owned.
                CardPackage cardPackage = CardPackage.fromRecord(r, DeckSetupActivity2.this);
                cardPackage.setOwned(true);
                local.add(cardPackage);
            }

            showGrid();
            ((CardPackageAdapter) mGrid.getAdapter()).setData(local);
            fetchOwnedData();
        }
    }

    /**
     * Saves the given packages and returns every stored package, not just the updated ones, as
     * owned view models for the grid.
     */
    private class CardsDbUpdater extends AsyncTask<CardPackageDto, Void, List<CardPackage>> {
        @Override
        protected List<CardPackage> doInBackground(CardPackageDto... params) {
            List<CardPackage> result = new ArrayList<>();
            List<CardPackageRecord> all = updatePackagesDb(params);

            for (CardPackageRecord r : all) {
                CardPackage cardPackage = CardPackage.fromRecord(r, DeckSetupActivity2.this);
                cardPackage.setOwned(true);
                result.add(cardPackage);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<CardPackage> cardPackages) {
            super.onPostExecute(cardPackages);

            onOwnedDataAvailable(cardPackages);
        }
    }

    private class PurchasePersister extends AsyncTask<CardPackageDto, Void, CardPackage> {
        @Override
        protected CardPackage doInBackground(CardPackageDto... params) {
            List<CardPackageRecord> all = updatePackagesDb(params);
            CardPackageRecord r = null;

            for (int i = 0; i < all.size(); i++) {
                CardPackageRecord item = all.get(i);
                // updatePackagesDb returns all stored packages, so the record for the first
                // package in params is picked out by id.
                if (item.getPackageId() == params[0].getId()) {
                    r = item;
                    break;
                }
            }

            CardPackage cardPackage = CardPackage.fromRecord(r, DeckSetupActivity2.this);
            cardPackage.setOwned(true);
            return cardPackage;
        }

        @Override
        protected void onPostExecute(CardPackage purchasedPackage) {
            super.onPostExecute(purchasedPackage);
            onPurchasePersisted(purchasedPackage);
        }
    }

    /**
     * With no records held, the local loader runs first. Otherwise each record's id and version go
     * to the server, for example {"decks":[{"id":3,"version":2}]} for one package at version 2.
     * The reply lists packages to update.
     */
    private void fetchOwnedData() {
        if (mTempOwnedPackages == null || mTempOwnedPackages.size() == 0) {
            LocalDataLoader loader = new LocalDataLoader();
            loader.execute();
        } else {
            JsonObject wrapped;
            JsonArray req = new JsonArray();
            for (CardPackageRecord record : mTempOwnedPackages) {
                JsonObject item = new JsonObject();
                item.addProperty("id", record.getPackageId());
                item.addProperty("version", record.getVersion());
                req.add(item);
            }
            wrapped = new JsonObject();
            wrapped.add("decks", req);

            IPukeGsonRequest<CardPackageDto[]> request = new IPukeGsonRequest<>(
                    this,
                    "https://decks-api.example/v1/decks/updates",
                    wrapped.toString(),
                    CardPackageDto[].class,
                    mOnUpdatesSuccess,
                    mOnUpdatesError
            );

            VolleyHelper.getInstance(this).addToRequestQueue(request);
        }
    }

    /**
     * Replaces the grid data and only then starts the sale fetch, so sale items are always
     * appended after the owned ones.
     */
    private void onOwnedDataAvailable(List<CardPackage> data) {
        showGrid();
        Gson gson = new Gson();
        mOwnedPackages = data;
        ((CardPackageAdapter) mGrid.getAdapter()).setData(mOwnedPackages);
        fetchPackagesForSale();
    }

    private void fetchPackagesForSale() {
        IPukeGsonRequest<ProductPackageDto[]> request = new IPukeGsonRequest<>(
                this,
                "https://decks-api.example/v1/products",
                ProductPackageDto[].class,
                mOnProductsSuccess,
                mOnProductsError
        );

        // Not cached, so each call reaches the server for the current product list.
        request.setShouldCache(false);
        VolleyHelper.getInstance(this).addToRequestQueue(request);
    }

    private void onSaleDataAvailable(ArrayList<CardPackage> data) {
        showGrid();
        ((CardPackageAdapter) mGrid.getAdapter()).setProgressVisible(false);
        mPackagesForSale = data;
        ((CardPackageAdapter) mGrid.getAdapter()).addData(mPackagesForSale);
    }

    private void onPurchasePersisted(CardPackage purchasedPackage) {
        showGrid();
        Gson gson = new Gson();
        // The package joins the owned list. It is removed from the sale list by
        // CardPackage.equals, and updateItem lets the adapter refresh that entry in place.
        mOwnedPackages.add(purchasedPackage);
        mPackagesForSale.remove(purchasedPackage);
        ((CardPackageAdapter) mGrid.getAdapter()).updateItem(purchasedPackage);
    }

    private void onPurchaseDone(Purchase info, double pricePaid) {
        // Posts one receipt for this purchase. The DeckPurchased event for its SKU is tracked as
        // soon as the request is queued, before the server answers.
        GoogleReceiptsDto data = GoogleReceiptsDto.fromPurchaseInfo(info);
        IPukeGsonRequest<ProductPackageDto> req = new IPukeGsonRequest<>(
                this,
                "https://decks-api.example/v1/google_receipts",
                new Gson().toJson(data),
                ProductPackageDto.class,
                onPurchaseComplete,
                onPurchaseError
        );

        req.setShouldCache(false);
        VolleyHelper.getInstance(this).addToRequestQueue(req);

        Tracker t = Tracker.getInstance(this);

        DeckPurchased dp = new DeckPurchased(info.getSku());

        t.track("DeckPurchased", dp);
    }

    /**
     * With purchases, all receipts go to the restore endpoint as one array; two purchases send an
     * array of two receipts. With none, the full deck list is requested. Both replies go to
     * mOnUpdatesSuccess, and the progress view stays up until onOwnedDataAvailable shows the grid.
     */
    private void onPurchaseDone(List<Purchase> infos) {
        if (infos != null && infos.size() != 0) {
            GoogleReceiptsDto[] data = new GoogleReceiptsDto[infos.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = GoogleReceiptsDto.fromPurchaseInfo(infos.get(i));
            }
            IPukeGsonRequest<CardPackageDto[]> req = new IPukeGsonRequest<>(
                    this,
                    "https://decks-api.example/v1/google_receipts/restore",
                    new Gson().toJson(data),
                    CardPackageDto[].class,
                    mOnUpdatesSuccess,
                    mOnUpdatesError
            );
            req.setShouldCache(false);
            VolleyHelper.getInstance(this).addToRequestQueue(req);

            showProgress();
        } else {
            IPukeGsonRequest<CardPackageDto[]> request = new IPukeGsonRequest<>(
                    this,
                    "https://decks-api.example/v1/decks",
                    CardPackageDto[].class,
                    mOnUpdatesSuccess,
                    mOnUpdatesError
            );

            request.setShouldCache(false);
            VolleyHelper.getInstance(this).addToRequestQueue(request);

            showProgress();
        }
    }

    @NonNull
    private List<CardPackageRecord> updatePackagesDb(final CardPackageDto[] params) {
        final int count = params.length;
        final List<CardPackageRecord> result = new ArrayList<>(count);

        SugarTransactionHelper.doInTransaction(new SugarTransactionHelper.Callback() {
            @Override
            public void manipulateInTransaction() {
                List<CardPackageRecord> packages = new ArrayList<>();

                List<CardPackageTitleRecord> pacTitles = new ArrayList<>();
                List<CardPackageDescriptionRecord> pacDescs = new ArrayList<>();

                List<CardRecord> cards = new ArrayList<>();
                List<TitleRecord> cardTitles = new ArrayList<>();
                List<SubtitleRecord> cardSubtitles = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    packages.add(CardPackageRecord.fromCardPackageDto(params[i]));

                    CardPackageTitleRecord[] singlePacTitles = AbsTranslation.allFromTranslationDtos(CardPackageTitleRecord.class, "name", params[i].getId(), params[i].getTranslations());
                    pacTitles.addAll(Arrays.asList(singlePacTitles));
                    CardPackageDescriptionRecord[] singlePacDescs = AbsTranslation.allFromTranslationDtos(CardPackageDescriptionRecord.class, "description", params[i].getId(), params[i].getTranslations());
                    pacDescs.addAll(Arrays.asList(singlePacDescs));

                    // Earlier translation rows for this id are deleted here. The new rows are
                    // saved after the loop, so an update replaces translations rather than adding
                    // to them.
                    AbsTranslation.clearForContentId(CardPackageTitleRecord.class, params[i].getId());
                    AbsTranslation.clearForContentId(CardPackageDescriptionRecord.class, params[i].getId());

                    for (int j = 0, cardsCount = params[i].getCards().size(); j < cardsCount; j++) {
                        CardDto cardDto = params[i].getCards().get(j);

                        cards.add(CardRecord.fromCardDto(cardDto, params[i].getId()));
                        TitleRecord[] singleCardTitles = AbsTranslation.allFromTranslationDtos(TitleRecord.class, "title", cardDto.getId(), cardDto.getTranslations());
                        cardTitles.addAll(Arrays.asList(singleCardTitles));
                        SubtitleRecord[] singleCardSubtitles = AbsTranslation.allFromTranslationDtos(SubtitleRecord.class, "subtitle", cardDto.getId(), cardDto.getTranslations());
                        cardSubtitles.addAll(Arrays.asList(singleCardSubtitles));

                        AbsTranslation.clearForContentId(TitleRecord.class, cardDto.getId());
                        AbsTranslation.clearForContentId(SubtitleRecord.class, cardDto.getId());
                    }
                }

                // Each list is saved in its own batch, but all batches share the enclosing
                // transaction.
                SugarRecord.saveInTx(packages);
                SugarRecord.saveInTx(cards);

                SugarRecord.saveInTx(pacTitles);
                SugarRecord.saveInTx(pacDescs);

                SugarRecord.saveInTx(cardTitles);
                SugarRecord.saveInTx(cardSubtitles);

                // Read inside the transaction, so it includes the rows just saved as well as
                // packages untouched by this update.
                result.addAll(CardPackageRecord.getAll());
            }
        });

        return result;
    }

    private class PurchaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras carry the SKU, and a price that defaults to 0.0. The billing flow then
            // starts with REQUEST_PURCHASE, and only a successful result continues.
            if (intent != null && intent.getAction() != null && "ACTION_PURCHASE".equals(intent.getAction())) {
                final String sku = intent.getStringExtra(DeckDetailsDialogFragment.EXTRA_SKU);
                final double price = intent.getDoubleExtra(DeckDetailsDialogFragment.EXTRA_PRICE, 0.0);
                mHelper.launchPurchaseFlow(DeckSetupActivity2.this, sku, REQUEST_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        if (result.isSuccess()) {
                            // The SKU from the broadcast is written onto the purchase, so the
                            // receipt and the tracking event use the SKU that was requested.
                            info.setSku(sku);
                            onPurchaseDone(info, price);
                        }
                    }
                });
            }
        }
    }
}
