package com.ralvilia.ipuke.inGame;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvilia.ipuke.R;
import com.ralvilia.ipuke.deckSetup.DeckSetupActivity2;
import com.ralvilia.ipuke.structure.GameManager;

/**
 * The winner screen: the winner's name in the winner's colour. "New game" drops the finished
 * game and goes back to the deck setup, so the next game starts with its players at zero.
 */
public class WinnerFragment extends Fragment {

	private static final String ARG_NAME = "name";
	private static final String ARG_COLOR = "color";

	public static WinnerFragment newInstance(String name, int color) {
		WinnerFragment fragment = new WinnerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_NAME, name);
		args.putInt(ARG_COLOR, color);
		fragment.setArguments(args);
		return fragment;
	}

	public WinnerFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_winner, container, false);
		TextView name = v.findViewById(R.id.winner_name);
		name.setText(getArguments().getString(ARG_NAME));
		name.setTextColor(getArguments().getInt(ARG_COLOR));
		v.findViewById(R.id.winner_new_game).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GameManager.clear(getActivity());
				Intent i = new Intent(getActivity(), DeckSetupActivity2.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});
		return v;
	}
}
