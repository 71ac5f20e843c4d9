/*
 * Lets the user choose how many players take part and what they are called, keeping a grid of
 * colored name entries in step with the player list of the Game from GameManager. onCreate builds
 * the adapter from the name and color resources and any saved names, then either seeds the Game
 * with the initial players or copies the Game's existing players into the adapter. Changing the
 * count in the NumberSelector grows or shrinks both the adapter and the Game. Tapping an entry
 * hands its position, bounds, name and color to the host activity, and a new name comes back
 * through onPlayerEdited or onActivityResult. Renames find the Game's player by its old name, so
 * names are kept unique with makeNameUnique.
 */
package com.ralvilia.ipuke.selectPlayers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvilia.ipuke.R;
import com.ralvilia.ipuke.structure.Game;
import com.ralvilia.ipuke.structure.GameManager;
import com.ralvilia.ipuke.structure.Player;
import com.tech.customViews.NumberSelector;

import java.util.ArrayList;
import java.util.Arrays;

public class PlayersSelectFragment extends Fragment implements NumberSelector.OnNumberChanged {

    /**
     * Bundle key for the adapter's whole name list, hidden entries included, so it survives
     * recreation.
     */
    public static final String STATE_NAMES_ARRAY = "namesArray";
    /**
     * Count shown on first start, and also the NumberSelector's minimum.
     */
    public static final int INITIAL_PLAYERS = 2;

    private GridView mGridView;
    private PlayerEntryAdapter mAdapter;
    /**
     * Host activity, set in onAttach and cleared in onDetach; item clicks are passed on through
     * it.
     */
    private FragmentInteraction mListener;

    public static PlayersSelectFragment newInstance() {
        PlayersSelectFragment fragment = new PlayersSelectFragment();
        return fragment;
    }

    public PlayersSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement FragmentInteraction, or this cast throws ClassCastException when
        // the fragment attaches.
        mListener = (FragmentInteraction) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("GAME", "onCreate");

        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {

            // Each TypedArray is copied into a plain array and then recycled, as its contract
            // requires; a color entry that is not a color becomes -1, which as ARGB is opaque
            // white.
            final TypedArray namesArray = getResources().obtainTypedArray(R.array.player_names);
            final TypedArray colorsArray = getResources().obtainTypedArray(R.array.player_colors);

            assert colorsArray != null;
            int[] colors = new int[colorsArray.length()];
            assert namesArray != null;
            String[] names = new String[namesArray.length()];

            for (int i = 0; i < colorsArray.length(); i++) {
                colors[i] = colorsArray.getColor(i, -1);
            }
            for (int i = 0; i < namesArray.length(); i++) {
                names[i] = namesArray.getString(i);
            }
            namesArray.recycle();
            colorsArray.recycle();
            // Passing null names makes the adapter start from a mutable copy of the default names.
            mAdapter = new PlayerEntryAdapter(colors, names, null, INITIAL_PLAYERS);
        }
        else {
            Log.d("GAME", "had saved instance state");

            final TypedArray namesArray = getResources().obtainTypedArray(R.array.player_names);
            final TypedArray colorsArray = getResources().obtainTypedArray(R.array.player_colors);

            assert colorsArray != null;
            assert namesArray != null;

            int[] colors = new int[colorsArray.length()];
            String[] defaultNames = new String[namesArray.length()];

            for (int i = 0; i < colorsArray.length(); i++) {
                colors[i] = colorsArray.getColor(i, -1);
            }
            for (int i = 0; i < namesArray.length(); i++) {
                defaultNames[i] = namesArray.getString(i);
            }
            namesArray.recycle();
            colorsArray.recycle();
            // Names stored by onSaveInstanceState; if the key is missing this is null and the
            // adapter falls back to the defaults.
            ArrayList<String> names = savedInstanceState.getStringArrayList(STATE_NAMES_ARRAY);
            mAdapter = new PlayerEntryAdapter(colors, defaultNames, names, INITIAL_PLAYERS);
        }

        // The adapter must exist before this point, because seeding an empty Game reads names and
        // colors from it, while an existing Game's players overwrite it.
        Game g = GameManager.getGame(getActivity());
        ArrayList<Player> players = g.getPlayers();
        if (players == null) {

            // First start: one Player for each initial entry, named and colored like the entry at
            // the same position.
            for (int i = 0; i < INITIAL_PLAYERS; i++) {
                Player p = new Player();
                p.setName(mAdapter.getNameAt(i));
                p.setColor(mAdapter.getColorAt(i));
                g.addPlayer(p);
            }
        }
        else {
            int index = 0;
            for (Player p : players) {
                // Player names replace adapter names by position; if the Game has more players
                // than stored names, the extra names are appended.
                if (index >= mAdapter.mNames.size()) {
                    mAdapter.mNames.add(p.getName());
                } else {
                    mAdapter.mNames.set(index, p.getName());
                }
                // Colors are written at the index modulo the palette size, so the array never
                // grows; with more players than colors, later players overwrite earlier slots.
                mAdapter.mColors[index % mAdapter.mColors.length] = p.getColor();
                index++;
            }
            // mNames now holds at least players.size() entries, so setSize only updates the count
            // and refreshes the grid.
            mAdapter.setSize(players.size());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the full name list, including names past the current count that are kept for when
        // the count grows again.
        outState.putStringArrayList(STATE_NAMES_ARRAY, mAdapter.mNames);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_select_players, container, false);


        assert v != null;
        mGridView = v.findViewById(R.id.gridView);
        NumberSelector selectorView = v.findViewById(R.id.player_number_select);

        // The selector starts at the adapter's count, which onCreate may have taken from an
        // existing Game, and has no upper bound beyond Integer.MAX_VALUE.
        mGridView.setAdapter(mAdapter);
        selectorView.setMinValue(INITIAL_PLAYERS);
        selectorView.setMaxValue(Integer.MAX_VALUE);
        selectorView.setNumber(mAdapter.getCount());
        selectorView.setOnNumberChangedListener(this);


        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        PlayerEntryAdapter adapter = (PlayerEntryAdapter) mGridView.getAdapter();
        String newName = data.getStringExtra("rn");
        // The old name is read before the adapter entry is overwritten, because the Game's player
        // is found by it; the new name from the "rn" extra is stored as given, without
        // makeNameUnique, and requestCode serves as the entry position.
        String oldName = adapter.getNameAt(requestCode);
        adapter.mNames.set(requestCode, newName);
        adapter.notifyDataSetChanged();


        Game g = GameManager.getGame(getActivity());
        Player p = g.findPlayerByName(oldName);
        p.setName(newName);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNumberChanged(int oldValue, int newValue) {
        PlayerEntryAdapter adapter = (PlayerEntryAdapter) mGridView.getAdapter();
        // Resize first: when growing, setSize appends a name if none is stored at the new last
        // position, so getNameAt below has an entry to read.
        adapter.setSize(newValue);

        int lastPosition = newValue - 1;
        mGridView.smoothScrollToPosition(lastPosition);
        if (oldValue < newValue) {
            // A hidden name shown again may have been given to another player meanwhile.
            adapter.mNames.set(lastPosition, makeNameUnique(adapter.getNameAt(lastPosition)));
            // The Player is added only after its name is made unique; if it were added first,
            // makeNameUnique would find the new player itself and always append a suffix.
            Player p = new Player();
            p.setName(adapter.getNameAt(lastPosition));
            p.setColor(adapter.getColorAt(lastPosition));
            GameManager.getGame(getActivity()).addPlayer(p);
        }
        else {
            // Removes the player at index newValue, which is the last one when the count drops by
            // one, for example from 4 to 3 removes index 3; the adapter keeps that name stored for
            // later reuse.
            GameManager.getGame(getActivity()).removePlayer(lastPosition + 1);
        }
    }

    /**
     * One listener is shared by every grid cell; the ViewHolder in the cell's tag gives the
     * position bound in getView.
     */
    private View.OnClickListener onItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PlayerEntryAdapter.ViewHolder holder = (PlayerEntryAdapter.ViewHolder)view.getTag();
            int position = holder.position;
            int[] coord = new int[2];
            // The tapped cell's screen coordinates and size go into the bundle along with its
            // position, shown name and color.
            view.getLocationOnScreen(coord);

            PlayerEntryAdapter adapter = (PlayerEntryAdapter) mGridView.getAdapter();
            int color = adapter.getColorAt(position);

            Bundle b = new Bundle();
            b.putInt("p", position);
            b.putInt("w", view.getWidth());
            b.putInt("h", view.getHeight());
            b.putInt("x", coord[0]);
            b.putInt("y", coord[1]);
            b.putString("n", ((TextView)view.findViewById(R.id.name)).getText().toString());
            b.putInt("c", color);

            // Relies on the fragment being attached, since mListener is null after onDetach.
            mListener.editPlayer(b);
        }
    };

    /**
     * Receives the edited name and the entry position; an empty name becomes the jon_doe string,
     * and an unchanged name leaves everything as it is.
     */
    public void onPlayerEdited(String newName, int position) {
        if (TextUtils.isEmpty(newName)) {
            newName = getString(R.string.jon_doe);
        }
        Log.d("GAME", "new name: " + newName + ", on position: " + position);

        PlayerEntryAdapter adapter = (PlayerEntryAdapter) mGridView.getAdapter();
        String oldName = adapter.getNameAt(position);

        // Example: with players Ana and Bob, renaming Bob to Ana gives Ana2 because makeNameUnique
        // finds the Ana player; the Bob player is then looked up by its old name before it is
        // renamed.
        if (!oldName.equals(newName)) {
            Game game = GameManager.getGame(getActivity());
            newName = makeNameUnique(newName);
            Player player = game.findPlayerByName(oldName);
            player.setName(newName);

            adapter.mNames.set(position, newName);
            adapter.notifyDataSetChanged();
        }
    }

    // Adds or increments a numeric suffix until no player has the name
    private String makeNameUnique(String dupName) {
        // Repeats until the Game has no player with the candidate name; each pass reads the
        // candidate's trailing digits, increments them and writes them back.
        Game game = GameManager.getGame(getActivity());


        Player alreadyExistentPlayer = game.findPlayerByName(dupName);

        while (alreadyExistentPlayer != null) {
            StringBuilder nameBuffer = new StringBuilder(dupName);
            StringBuilder numberBuffer = new StringBuilder();
            char lastChar = nameBuffer.charAt(nameBuffer.length() - 1);
            int backSpace = 0;
            int zeros = 0;
            // Walks left over the trailing digits: numberBuffer collects them, backSpace counts
            // them, and zeros ends as the number of leading zeros in that run, so Ana007 gives
            // 007, 3 and 2.
            while (Character.isDigit(lastChar)) {
                if (lastChar == '0') {
                    zeros++;
                } else {
                    zeros = 0;
                }
                numberBuffer.insert(0, lastChar);
                backSpace++;
                int nextBackSpace = nameBuffer.length() - backSpace - 1;

                // Stops at the first character when the whole name is digits.
                if (nextBackSpace < 0) {
                    break;
                } else {
                    lastChar = nameBuffer.charAt(nextBackSpace);
                }
            }
            // A name with no digit suffix counts as 1, so its first variant ends in 2: Ana becomes
            // Ana2, then Ana3.
            int n = 1;
            if (numberBuffer.length() != 0) {
                n = Integer.parseInt(numberBuffer.toString());
            }
            n++;
            String newSuffix = String.valueOf(n);
            // A carry takes the place of a leading zero: "Ana09" becomes "Ana10" and "Ana0" "Ana1".
            zeros = Math.max(0, Math.min(zeros, backSpace - newSuffix.length()));
            // graceLength is minus the number of characters by which base plus new suffix would
            // pass 16, or 0 if it fits, and it moves the replace start left so the base is cut; a
            // 16-letter name with no digits becomes its first 15 letters plus 2.
            int graceLength = nameBuffer.length() - backSpace + newSuffix.length();
            graceLength = 16 - graceLength;
            graceLength = Math.min(graceLength, 0);
            // Replaces the old digits but keeps the surviving leading zeros, so Ana007 becomes
            // Ana008.
            nameBuffer.replace(nameBuffer.length() - backSpace + graceLength + zeros, nameBuffer.length(), newSuffix);
            dupName = nameBuffer.toString();
            // The new candidate is checked again, so a taken Ana2 leads on to Ana3.
            alreadyExistentPlayer = game.findPlayerByName(dupName);
        }

        return dupName;
    }

    /**
     * Feeds the grid from parallel name and color stores; only the first mCurrentSize names are
     * shown, and the rest are kept so that a reduced count can grow back to the same names.
     */
    public class PlayerEntryAdapter extends BaseAdapter {

        /**
         * Palette read modulo its length, so every position has a color.
         */
        private int[] mColors;
        /**
         * Can be longer than mCurrentSize; entries past the count are hidden, not deleted.
         */
        private ArrayList<String> mNames;
        /**
         * Source of names for new entries, picked by position modulo its length.
         */
        private String[] mDefaultNames;
        private int mCurrentSize;

        public PlayerEntryAdapter(int[] colors, String[] defaultNames, ArrayList<String> names, int initialSize) {

            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList that
            // setSize and onCreate can append to.
            init(
                    colors,
                    defaultNames,
                    names == null ? new ArrayList<String>(Arrays.asList(defaultNames)) : names,
                    initialSize);
        }

        public void init(int[] colors, String[] defaultNames, ArrayList<String> names, int initialSize) {
            mCurrentSize = initialSize;
            mColors = colors;
            mNames = names;
            mDefaultNames = defaultNames;
        }

        @Override
        public int getCount() {
            return mCurrentSize;
        }

        @Override
        public Object getItem(int i) {
            // Entries are not exposed as items; they are read with getNameAt and getColorAt.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            View v;

            // A newly inflated cell gets a ViewHolder in its tag and a recycled cell reuses it, so
            // every field is rebound below.
            if (convertView == null) {
                v = View.inflate(getActivity(), R.layout.item_player_entry, null);

                holder = new ViewHolder();
                holder.label = v.findViewById(R.id.name);
                holder.pin = v.findViewById(R.id.pin);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            int color = mColors[i % mColors.length];
            holder.label.setText(mNames.get(i));
            holder.label.setTextColor(color);
            // mutate gives this cell's drawable its own state, so the tint does not spill onto
            // other cells that share the pin image.
            holder.pin.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            // Rebound on every call because a recycled cell may now show another entry;
            // onItemClick reads it.
            holder.position = i;

            v.setOnClickListener(onItemClick);

            return v;
        }

        public void setSize(int size) {
            mCurrentSize = size;
            if (size > mNames.size()) {
                // Appends at most one name, choosing the default by the current list length modulo
                // the default count; once as many names are stored as there are defaults, the
                // first default comes round again and is made unique.
                int position = mNames.size() % mDefaultNames.length;
                Log.d("iPuke", "size: " + mNames.size() + ", position: " + position + ", mDefaultNames.length: " + mDefaultNames.length);
                mNames.add(makeNameUnique(mDefaultNames[position]));
            }
            notifyDataSetChanged();
        }

        /**
         * Also returns stored names past mCurrentSize; an index past mNames throws
         * IndexOutOfBoundsException.
         */
        public String getNameAt(int i) {
            return mNames.get(i);
        }

        public int getColorAt(int i) {
            return mColors[i % mColors.length];
        }

        /**
         * Cached views of one cell and the position it currently shows.
         */
        public class ViewHolder {
            public TextView label;
            public ImageView pin;
            public int position;
        }
    }

    /**
     * Implemented by the host activity to receive the bundle built in onItemClick.
     */
    public interface FragmentInteraction {
        public void editPlayer(Bundle bundle);
    }
}
