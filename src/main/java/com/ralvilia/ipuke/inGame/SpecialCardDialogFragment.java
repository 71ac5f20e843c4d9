/*
 * A no-title dialog that shows one special card's text in a given colour and closes on its OK
 * button; newInstance is the way to build it.
 */
package com.ralvilia.ipuke.inGame;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvilia.ipuke.R;

/**
 * Shows the special card drawn with a turn, its text in the player's colour.
 */
public class SpecialCardDialogFragment extends DialogFragment {

	private static final String ARG_TEXT = "text";
	private static final String ARG_COLOR = "color";

	/**
	 * Text and colour travel in the arguments Bundle, so a dialog recreated by the fragment
	 * manager shows the same card.
	 */
	public static SpecialCardDialogFragment newInstance(String text, int color) {
		SpecialCardDialogFragment fragment = new SpecialCardDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TEXT, text);
		args.putInt(ARG_COLOR, color);
		fragment.setArguments(args);
		return fragment;
	}

	public SpecialCardDialogFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, before the dialog is made, which is when the title can still be
		// dropped.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_special_card, container, false);
		TextView text = v.findViewById(R.id.special_card_text);
		text.setText(getArguments().getString(ARG_TEXT));
		text.setTextColor(getArguments().getInt(ARG_COLOR));
		v.findViewById(R.id.special_card_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		return v;
	}
}
