/*
 * Runs one game screen: the current player's card sits face down on a deck, a flick of the card
 * flips it over, the player toggles dare and drink, and Done scores the turn and then either
 * passes play on or ends the game. All game state comes from GameManager.getGame(getActivity()),
 * read fresh at each use rather than cached. Dealing goes through putBackOnDeck and
 * slideNewCardUp, revealing goes through mCardDragTouch, startCardAnimation and showCardContent,
 * and finishing goes through mOnDoneClicked, moveToNextPlayerOrEndGame and registerPlayerTurn.
 * Chained animations on the shared ViewPropertyAnimator of mCard hand off through listeners, and
 * each listener clears itself so later animations don't rerun it.
 */
package com.ralvilia.ipuke.inGame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralvilia.ipuke.R;
import com.ralvilia.ipuke.customViews.CardyLinearLayout;
import com.ralvilia.ipuke.customViews.WigglyButton;
import com.ralvilia.ipuke.gameSettings.GameSettingsFragment;
import com.ralvilia.ipuke.structure.AdviceItem;
import com.ralvilia.ipuke.structure.Card;
import com.ralvilia.ipuke.structure.Game;
import com.ralvilia.ipuke.structure.GameManager;
import com.ralvilia.ipuke.structure.Media;
import com.ralvilia.ipuke.structure.Player;
import com.ralvilia.ipuke.structure.SpecialCard;
import com.ralvilia.ipuke.structure.Turn;
import com.ralvilia.ipuke.structure.mixpanel.GameOver;
import com.ralvilia.ipuke.structure.mixpanel.Tracker;
import com.ralvilia.ipuke.toolbox.AnimatorAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tech.customViews.AnyTextView;
import com.tech.customViews.AnyTypefaceSpan;

import java.util.List;

public class GameFragment extends Fragment {

	/**
	 * Scale of the deck and of the card while it lies face down; the card grows to 1 once it is
	 * revealed.
	 */
	private final static float DECK_SCALE = 0.8F;
	/**
	 * Shared interpolators; a tension of 5 makes the overshoot bounce clearly past the target
	 * before it settles.
	 */
	static OvershootInterpolator sOvershoot = new OvershootInterpolator(5F);
	static AccelerateInterpolator sAccelerate = new AccelerateInterpolator();
	static DecelerateInterpolator sDecelerate = new DecelerateInterpolator();
	static LinearInterpolator sLinear = new LinearInterpolator();

	/**
	 * Set in onAttach and cleared in onDetach; mOnDoClicked calls it, so Done is expected to be
	 * pressed only while attached.
	 */
	private OnFragmentInteraction mListener;

	/**
	 * Toggles dare or drink on the current turn depending on which container was tapped, then
	 * enables Done if either is still set and redraws both switches.
	 */
	private View.OnClickListener onChallengeToggled = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.d("IPUKE_IN_GAME", "challenge toggled");
			// Compares against the container views stored in mCardViewHolder, the same views
			// activateDareButtons registered this listener on.
			if (view.equals(mCardViewHolder.dareContainer)) {
				Turn currentTurn = GameManager.getGame(getActivity()).getCurrentTurn();
				boolean didDare = false;
				// The new dare value is the negation of the stored one, so each tap flips it.
				if (!currentTurn.isDidDare()) {
					didDare = true;
				}
				boolean prevDrink = currentTurn.isDidDrink();
				currentTurn.setDidDare(didDare);
				// Example: unchecking dare while drink is set leaves anySet true, so Done stays
				// enabled.
				boolean anySet = didDare || currentTurn.isDidDrink();
				updateDoneButtonState(anySet);
				updateCheckboxesState();
				// The hint is offered whenever the new dare value differs from the drink value,
				// e.g. dare switched on while drink is off.
				if (didDare != prevDrink) {
					teachDumbPlayer();
				}
			} else if (view.equals(mCardViewHolder.drinkContainer)) {
				Turn currentTurn = GameManager.getGame(getActivity()).getCurrentTurn();
				boolean didDrink = false;
				// Same toggle as dare: the new drink value is the negation of the stored one.
				if (!currentTurn.isDidDrink()) {
					didDrink = true;
				}
				boolean prevDare = currentTurn.isDidDare();
				currentTurn.setDidDrink(didDrink);
				boolean anySet = didDrink || currentTurn.isDidDare();
				updateDoneButtonState(anySet);
				updateCheckboxesState();
				// Mirrors the dare branch: the hint is offered when the new drink value differs
				// from the dare value.
				if (didDrink != prevDare) {
					teachDumbPlayer();
				}
			}
		}
	};

	/**
	 * References to the card-front views, filled once by populateCardViewHolder so that
	 * setCardData and the colour updates skip repeated lookups.
	 */
	public static class CardViewHolder {
		public AnyTextView titleText;
		public AnyTextView subtitleText;
		public AnyTextView darePointsText;
		public AnyTextView author;
		public AnyTextView drinkText;
		public SwitchCompat dareCheck;
		public SwitchCompat drinkCheck;
		public ImageView dareIcon;
		public TextView deckName;
		public AnyTextView drinkPointsText;
		public View dareContainer;
		public View drinkContainer;
	}

	/**
	 * Holds the advice queued for the next deal; showCardBackFace moves it into mGoodAdvice and
	 * queues a fresh one.
	 */
	@Bind(R.id.good_advices_back)
	TextView mGoodAdviceBack;

	@Bind(R.id.good_advices)
	TextView mGoodAdvice;
	private final int[][] mStates = new int[][]{
			new int[]{android.R.attr.state_enabled},
			new int[]{-android.R.attr.state_checked},
	};
	/**
	 * Reveals the card the same way a strong flick does.
	 */
	private View.OnClickListener onCardClicked = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			onCardTriggered();
		}
	};
	private View mCardDeck;
	private WigglyButton mDoneButton;
	private View mCard;
	private View mCardBackFace;
	private View mCardContent;
	private AnyTextView mCurrentPlayerName;
	private AnyTextView mNewPlayerName;
	private CardViewHolder mCardViewHolder;
	/**
	 * True from startCardAnimation until putBackOnDeck runs. It is saved in the instance state so
	 * a recreated view shows the front face again instead of dealing.
	 */
	private boolean mShowingCard;


	/**
	 * Drags the face-down card: the vertical offset follows the finger fully, the horizontal
	 * offset at one seventh, and the rotation follows the vertical offset. A fast release reveals
	 * the card, and a slow one springs it back to its resting pose.
	 */
	private View.OnTouchListener mCardDragTouch = new View.OnTouchListener() {

		// Obtained lazily and recycled and nulled at each up or cancel, so every gesture works on
		// a fresh or cleared tracker.
		private VelocityTracker vTracker = null;

		private VelocityTracker getTracker() {
			if (vTracker == null)
				vTracker = VelocityTracker.obtain();

			return vTracker;
		}

		// Marks that no pointer is driving the drag after release.
		static final int INVALID_POINTER_ID = -1;

		// The ‘active pointer’ is the one currently moving our object.
		private int mActivePointerId;
		private float mPosX;
		private float mPosY;
		private float mLastTouchX;
		private float mLastTouchY;
		// False while the spring-back runs, so touches are ignored until it ends.
		private boolean mEnabled = true;
		private float mInitialRotation;

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			// Returning false while disabled lets the event go on to other handlers.
			if (!mEnabled)
				return false;

			final int action = MotionEventCompat.getActionMasked(ev);

			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					// An existing tracker is cleared so velocity from an earlier gesture can't
					// leak into this one.
					if (vTracker == null)
						vTracker = VelocityTracker.obtain();
					else
						vTracker.clear();

					trackMovement(ev);
					final int pointerIndex = MotionEventCompat.getActionIndex(ev);
					final float x = ev.getRawX();
					final float y = ev.getRawY();

					// The offsets count from this touch-down; translation is set from them
					// directly, not added to the view's current translation.
					mPosX = 0;
					mPosY = 0;

					// Remember where we started (for dragging)
					mLastTouchX = x;
					mLastTouchY = y;

					// A centre pivot makes the drag rotation turn about the card's middle.
					ViewHelper.setPivotX(v, v.getWidth() / 2);
					ViewHelper.setPivotY(v, v.getHeight() / 2);
					mInitialRotation = ViewHelper.getRotation(v);

					// Save the ID of this pointer (for dragging)
					mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
					// Cancels a running spring-back or slide-up so the finger alone moves the
					// card.
					ViewPropertyAnimator.animate(v)
							.cancel();
					break;
				}

				case MotionEvent.ACTION_MOVE: {
					// Find the index of the active pointer and fetch the raw position
					final int pointerIndex =
							MotionEventCompat.findPointerIndex(ev, mActivePointerId);

					// Raw screen coordinates are used because the view moves under the finger, so
					// view-relative coordinates would shift with every translation.
					final float x = ev.getRawX();
					final float y = ev.getRawY();

					// Calculate the distance moved
					final float dx = x - mLastTouchX;
					final float dy = y - mLastTouchY;

					mPosX += dx;
					mPosY += dy;

					// Example: after a 70 px horizontal drag the card moves 10 px.
					ViewHelper.setTranslationX(v, mPosX / 7);
					ViewHelper.setTranslationY(v, mPosY);
					// Example: mPosY 0 gives -4 degrees, the resting tilt, and mPosY 100 gives
					// 100/50 - 4 = -2 degrees.
					float finalRotation = (mPosY / 50) - 4;
					ViewHelper.setRotation(v, finalRotation);

					// Remember this touch position for the next move event
					mLastTouchX = x;
					mLastTouchY = y;

					trackMovement(ev);
					// Units of 1000 ms give velocities in pixels per second, which are read on
					// release.
					vTracker.computeCurrentVelocity(1000);

					break;
				}

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					// getTracker guarantees a tracker even if no move was recorded.
					VelocityTracker tracker = getTracker();
					float velocityX = Math.abs(tracker.getXVelocity());
					float velocityY = Math.abs(tracker.getYVelocity());
					// A release at 1200 px/s or more on either axis counts as strong; e.g. a
					// vertical flick at 1500 px/s reveals the card with no horizontal speed.
					float vigor = 1200;

					boolean strong = (velocityX >= vigor) || (velocityY >= vigor);

					if (strong) {
						// Removing the listener stops drags during the flip; showCardBackFace
						// installs it again on the next deal.
						mCard.setOnTouchListener(null);
						onCardTriggered();
					} else {

						// The end callback re-enables touches and removes itself from the shared
						// animator so later animations on this view don't run it.
						mEnabled = false;
						ViewPropertyAnimator.animate(v)
								.translationY(-10)
								.translationX(0)
								.rotation(-4)
								.setInterpolator(sOvershoot)
								.setListener(new AnimatorAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										mEnabled = true;
										ViewPropertyAnimator.animate(v).setListener(null);
									}
								})
								.setStartDelay(0)
								.setDuration(300);


						// The translation is read before the spring-back starts moving the view,
						// so it is still the drag offset. A drag of 16 dp or more (32 px at
						// density 2) shows the weak message, and a shorter one shows the
						// draw-a-card hint.
						int neededDp = 16;
						int neededPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, neededDp, getResources().getDisplayMetrics());
						boolean willReturn = Math.abs(ViewHelper.getTranslationY(v)) >= neededPx;
						String message;
						if (willReturn) {
							message = getString(R.string.weak);
						} else {
							message = getString(R.string.draw_a_card);
						}
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
					}

					// Cleared so a later pointer-up can't match a stale id.
					mActivePointerId = INVALID_POINTER_ID;

					// The tracker goes back to the system pool, and nulling the field makes the
					// next gesture obtain a new one.
					tracker.recycle();
					vTracker = null;

					break;
				}

				// When the driving finger lifts but another stays down, the drag continues from
				// the other finger (index 1 if index 0 lifted, else 0).
				case MotionEvent.ACTION_POINTER_UP: {
					final int pointerIndex = MotionEventCompat.getActionIndex(ev);
					final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

					if (pointerId == mActivePointerId) {
						// This was our active pointer going up. Choose a new
						// active pointer and adjust accordingly.
						final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
						// Moves read raw screen coordinates, so the view-relative position is
						// shifted by this event's raw offset.
						mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex) + ev.getRawX() - ev.getX();
						mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex) + ev.getRawY() - ev.getY();
						mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
					}
					break;
				}
			}


			return true;
		}

		// VelocityTracker reads the event's local coordinates, so the event is shifted to raw
		// coordinates to match the drag math and then shifted back, because the same event goes on
		// to the rest of dispatch.
		private void trackMovement(MotionEvent ev) {
			float offsetX = ev.getRawX() - ev.getX();
			float offsetY = ev.getRawY() - ev.getY();
			ev.offsetLocation(offsetX, offsetY);
			getTracker().addMovement(ev);
			ev.offsetLocation(-offsetX, -offsetY);
		}
	};
	/**
	 * Second half of the flip: startCardAnimation leaves the card edge-on at 90 degrees, and here
	 * it jumps to -90, swaps to the front face and turns to 0, so the front seems to come around.
	 * A hardware layer is used during the 700 ms turn and a software layer afterwards.
	 */
	private AnimatorAdapter showCardContent = new AnimatorAdapter() {
		@Override
		public void onAnimationEnd(Animator animation) {
			// The revealed card takes no clicks, so it can't be flipped a second time.
			mCard.setOnClickListener(null);
			ViewHelper.setRotationY(mCard, -90F);
			showCardFrontFace();
			// Challenge toggles become active only once the front is showing.
			activateDareButtons();
			ViewCompat.setLayerType(mCard, ViewCompat.LAYER_TYPE_HARDWARE, null);
			ViewPropertyAnimator.animate(mCard)
					.rotationY(0F)
					.scaleY(1F)
					.scaleX(1F)
					.translationY(0)
					.translationX(0)
					.rotation(1F)
					.setInterpolator(sDecelerate)
					.setDuration(700)
					.setStartDelay(0)
					.setListener(new AnimatorAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// The near-win warning waits until the card has fully settled face up.
							checkVictoryNear();
							ViewCompat.setLayerType(mCard, ViewCompat.LAYER_TYPE_SOFTWARE, null);
							// Clears the listener so later animations on mCard don't run
							// checkVictoryNear again.
							ViewPropertyAnimator.animate(mCard)
									.setListener(null);
						}
					});

		}
	};

	/**
	 * Runs once on the next draw after updateColorTheme set the new name, then removes itself.
	 * Both names pivot at their top edge: the old one folds away in 200 ms, and the new one
	 * unfolds from 90 degrees after a 600 ms delay with overshoot.
	 */
	private ViewTreeObserver.OnPreDrawListener mAnimateChangePlayers = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			mNewPlayerName.getViewTreeObserver().removeOnPreDrawListener(this);

			ViewHelper.setRotationX(mNewPlayerName, 90F);
			ViewHelper.setPivotY(mNewPlayerName, 0);
			ViewHelper.setPivotY(mCurrentPlayerName, 0);
			ViewPropertyAnimator.animate(mCurrentPlayerName)
					.rotationX(90F)
					.setDuration(200)
					.setInterpolator(sAccelerate);
			ViewPropertyAnimator.animate(mNewPlayerName)
					.rotationX(0F)
					.setDuration(600)
					.setInterpolator(sOvershoot)
					.setStartDelay(600)
					.setListener(changeCurrentAndNewPlayerNames);
			// Returning true lets this frame draw.
			return true;
		}
	};
	/**
	 * After the unfold, copies the new text and colour into mCurrentPlayerName and hides
	 * mNewPlayerName, so the next change again starts with only the current name showing.
	 */
	private AnimatorAdapter changeCurrentAndNewPlayerNames = new AnimatorAdapter() {
		@Override
		public void onAnimationEnd(Animator animation) {
			mNewPlayerName.setVisibility(View.GONE);
			ViewHelper.setRotationX(mCurrentPlayerName, 0F);
			mCurrentPlayerName.setVisibility(View.VISIBLE);
			mCurrentPlayerName.setText(mNewPlayerName.getText());
			mCurrentPlayerName.setTextColor(mNewPlayerName.getCurrentTextColor());
		}
	};
	/**
	 * Returns the card to its face-down deck pose and loads the current turn's card. It runs at
	 * the end of the fly-off animation and directly from onCreateView with a null argument, which
	 * the body doesn't read.
	 */
	private AnimatorAdapter putBackOnDeck = new AnimatorAdapter() {
		@Override
		public void onAnimationEnd(Animator animation) {
			Log.d("IPUKE_IN_GAME", "Putting back on deck...");
			// The special-card dialog is offered before the new card is dealt.
			showSpecialCardIfNeeded();
			mShowingCard = false;
			ViewHelper.setTranslationX(mCard, 0);
			ViewHelper.setRotation(mCard, 0);

			ViewHelper.setScaleX(mCard, DECK_SCALE);
			ViewHelper.setScaleY(mCard, DECK_SCALE);
			showCardBackFace();
			Game game = GameManager.getGame(getActivity());
			Card card = game.getCurrentTurn().getCard();

			// The front is filled while it is hidden, so it is ready when the card flips.
			setCardData(card);
			updateCheckboxesState();
			updatePicsIndicator();
			updateCardColorTheme();
			// The slide-up waits for the next draw so it starts after the new content is laid out.
			mCardContent.getViewTreeObserver().addOnPreDrawListener(slideNewCardUp);
		}

	};
	/**
	 * Lifts the dealt card to its resting pose of -4 degrees and -10 px after 600 ms; the drag
	 * spring-back returns to this same pose.
	 */
	private ViewTreeObserver.OnPreDrawListener slideNewCardUp = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			mCardContent.getViewTreeObserver().removeOnPreDrawListener(this);
			ViewPropertyAnimator.animate(mCard)
					.rotation(-4)
					.translationY(-10)
					.setDuration(250)
					.setStartDelay(600)
					.setInterpolator(sDecelerate)
					.setListener(null);
			return true;
		}
	};
	/**
	 * Scores the turn and moves the game on first, then disables Done and the toggles and notifies
	 * the activity, then shows the winner or throws the card off screen.
	 */
	private View.OnClickListener mOnDoneClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Points are added before the win check, and on a win the current player index is not
			// advanced, so getCurrentPlayer below returns the player who just scored.
			boolean gameDidEnd = moveToNextPlayerOrEndGame();
			float scale = getResources().getDisplayMetrics().density;
			updateDoneButtonState(false);
			deactivateDareButtons();
			mListener.onPlayerChanged();
			if (gameDidEnd) {

				Game game = GameManager.getGame(getActivity());
				Player winner = game.getCurrentPlayer();
				// Tracks the turn count and the winner's points, then saves the game before the
				// winner fragment is added.
				Tracker.getInstance(getActivity()).track("GameOver", new GameOver(game.getTurns().size(), winner.getPoints()));
				GameManager.saveGame(getActivity());
				WinnerFragment frag = WinnerFragment.newInstance(winner.getName(), winner.getColor());
				getActivity().getSupportFragmentManager().beginTransaction()
						.add(R.id.winner_container, frag, "WINNER")
						.commit();
			} else {
				// This runs after the player index has moved on, so it themes the screen for the
				// next player.
				updateColorTheme();
				// Cancels any running animation so the fly-off and its putBackOnDeck listener take
				// over.
				ViewPropertyAnimator.animate(mCard).cancel();
				// Example: with a right edge of 1000 px and density 3, the card moves to 1000 +
				// 300 = 1300 px, past the right side of the screen.
				ViewPropertyAnimator.animate(mCard)
						.translationX(mCard.getRight() + 100 * scale)
						.setDuration(790)
						.setInterpolator(sDecelerate)
						.rotation(30)
						.setStartDelay(0)
						.setListener(putBackOnDeck);
			}
		}
	};
	/**
	 * Receives a remote dare icon from Glide and tints it with the colour of whoever is the
	 * current player when it arrives.
	 */
	private SimpleTarget target = new SimpleTarget<GlideBitmapDrawable>() {


		@Override
		public void onResourceReady(GlideBitmapDrawable bitmap, GlideAnimation glideAnimation) {
			CardViewHolder cv = mCardViewHolder;
			Player player = GameManager.getGame(getActivity()).getCurrentPlayer();
			int color = player.getColor();
			cv.dareIcon.setImageDrawable(bitmap);
			cv.dareIcon.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

		}
	};

	public GameFragment() {
		// Required empty public constructor
	}

	/**
	 * Only the media path is restored here; mShowingCard is read back in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mMediaPath = savedInstanceState.getString("mediaPath", null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("showingCard", mShowingCard);
		outState.putString("mediaPath", mMediaPath);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_game, null);
		// Fills mGoodAdvice and mGoodAdviceBack through the binder; this must happen before
		// putBackOnDeck calls showCardBackFace.
		ButterKnife.bind(this, v);

		mCard = v.findViewById(R.id.game_card);
		float scale = getResources().getDisplayMetrics().density;
		// The camera distance is scaled by density so the rotationY flip has a similar perspective
		// on every screen, e.g. 18000 at density 2.
		int cameraDistance = 9000;
		mCard.setCameraDistance(cameraDistance * scale);

		mCardDeck = v.findViewById(R.id.game_card_deck);
		mCardBackFace = v.findViewById(R.id.game_card_back_face);
		mCardContent = v.findViewById(R.id.game_card_content);

		mCard.setClickable(true);

		mDoneButton = v.findViewById(R.id.game_done_btn);
		mCurrentPlayerName = v.findViewById(R.id.game_current_player_name);
		mNewPlayerName = v.findViewById(R.id.game_new_player_name);

		View settingsBtn = v.findViewById(R.id.game_settings_btn);
		settingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				GameSettingsFragment frag = GameSettingsFragment.newInstance();
				// Request code 1024 identifies this fragment as the target for the settings
				// dialog's result.
				frag.setTargetFragment(GameFragment.this, 1024);
				frag.show(getActivity().getSupportFragmentManager(), "SETTINGS");

			}
		});

		// The holder must be filled before activateDareButtons and the colour updates, which read
		// its views.
		populateCardViewHolder();
		mDoneButton.setOnClickListener(mOnDoneClicked);
		updateDoneButtonState(false);
		activateDareButtons();

		ViewHelper.setScaleX(mCardDeck, DECK_SCALE);
		ViewHelper.setScaleY(mCardDeck, DECK_SCALE);

		updateCardColorTheme();
		updateColorTheme();
		// Ensures a current turn with a card exists before anything below reads it.
		createCurrentPlayerTurnIfNeeded();

		if (savedInstanceState != null) {
			mShowingCard = savedInstanceState.getBoolean("showingCard");
		}
		// When restoring a shown card, the front face and Done state are rebuilt from the stored
		// dare and drink flags; otherwise the card is dealt face down.
		if (mShowingCard) {
			showCardFrontFace();
			setCardData(GameManager.getGame(getActivity()).getCurrentTurn().getCard());
			updateCheckboxesState();
			updatePicsIndicator();
			updateCardColorTheme();
			boolean didDare = GameManager.getGame(getActivity()).getCurrentTurn().isDidDare();
			boolean didDrink = GameManager.getGame(getActivity()).getCurrentTurn().isDidDrink();
			updateDoneButtonState(didDare || didDrink);
			ViewHelper.setRotation(mCard, 1F);
			ViewHelper.setScaleX(mCard, 1F);
			ViewHelper.setScaleY(mCard, 1F);
			ViewHelper.setTranslationY(mCard, 0F);
			updateCheckboxesState();
		} else {
			putBackOnDeck.onAnimationEnd(null);
		}

		return v;
	}

	/**
	 * Routes both challenge containers to onChallengeToggled. deactivateDareButtons removes these
	 * listeners so a turn that is already registered can't be changed.
	 */
	private void activateDareButtons() {
		((CardyLinearLayout)mCardContent).activate();

		mCardViewHolder.drinkContainer.setOnClickListener(onChallengeToggled);
		mCardViewHolder.dareContainer.setOnClickListener(onChallengeToggled);
	}

	private void deactivateDareButtons() {
		((CardyLinearLayout)mCardContent).deactivate();

		mCardViewHolder.drinkContainer.setOnClickListener(null);
		mCardViewHolder.dareContainer.setOnClickListener(null);
	}

	/**
	 * Shows the hint dialog only while the turn count is below the player count (turns 0 to 3 with
	 * 4 players) and the preference set by registerPlayerTurn is still false.
	 */
	private void teachDumbPlayer() {
		int count = GameManager.getGame(getActivity()).getTurnCount();
		int minLimit = GameManager.getGame(getActivity()).getPlayers().size();
		if (count < minLimit && !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("LEARNT_BOTH_CHALLANGES", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.both_challanges_hint_title);
			builder.setMessage(R.string.both_challanges_hint_message);
			builder.setPositiveButton(R.string.both_challanges_hint_positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			builder.show();
		}
	}

	private void populateCardViewHolder() {
		mCardViewHolder = new CardViewHolder();
		mCardViewHolder.dareContainer = mCardContent.findViewById(R.id.game_card_dare_container);
		mCardViewHolder.drinkContainer = mCardContent.findViewById(R.id.game_card_drinks_container);

		mCardViewHolder.titleText = mCardContent.findViewById(R.id.game_card_dare_title);
		mCardViewHolder.drinkText = mCardContent.findViewById(R.id.game_card_drink_text);
		mCardViewHolder.subtitleText = mCardContent.findViewById(R.id.game_card_dare_subtitle);
		mCardViewHolder.darePointsText = mCardContent.findViewById(R.id.game_card_dare_points_text);
		mCardViewHolder.author = mCardContent.findViewById(R.id.game_card_dare_author);

		mCardViewHolder.drinkPointsText = mCardContent.findViewById(R.id.game_card_drink_points_text);
		mCardViewHolder.dareCheck = mCardContent.findViewById(R.id.game_card_dare_check);
		mCardViewHolder.drinkCheck = mCardContent.findViewById(R.id.game_card_drink_check);
		mCardViewHolder.dareIcon = mCardContent.findViewById(R.id.game_card_dare_icon);
		mCardViewHolder.deckName = mCardContent.findViewById(R.id.game_card_deck_name);

		// The switches take no taps themselves; the containers handle them, so the turn's flags
		// stay the single source of state.
		mCardViewHolder.dareCheck.setClickable(false);
		mCardViewHolder.drinkCheck.setClickable(false);
	}

	/**
	 * Each switch mirrors its turn flag, tinted with the player's colour when on and light gray
	 * when off. The track drawable is reloaded and mutated each time so the tint doesn't spread to
	 * other users of the same resource.
	 */
	private void updateCheckboxesState() {
		Turn turn = GameManager.getGame(getActivity()).getCurrentTurn();
		int playerColor = GameManager.getGame(getActivity()).getCurrentPlayer().getColor();
		if (turn.isDidDare()) {
			playerColor = playerColor;
		} else {
			playerColor = getResources().getColor(R.color.light_gray);
		}
		mCardViewHolder.dareCheck.setChecked(turn.isDidDare());
		mCardViewHolder.dareCheck.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track));
		mCardViewHolder.dareCheck.getTrackDrawable().mutate().setColorFilter(playerColor, PorterDuff.Mode.MULTIPLY);
		mCardViewHolder.dareCheck.getThumbDrawable().mutate().setColorFilter(playerColor, PorterDuff.Mode.MULTIPLY);

		int drinkColor;
		if (turn.isDidDrink()) {
			drinkColor = GameManager.getGame(getActivity()).getCurrentPlayer().getColor();
		} else {
			drinkColor = getResources().getColor(R.color.light_gray);
		}


		mCardViewHolder.drinkCheck.setChecked(turn.isDidDrink());
		mCardViewHolder.drinkCheck.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track));

		mCardViewHolder.drinkCheck.getTrackDrawable().mutate().setColorFilter(drinkColor, PorterDuff.Mode.MULTIPLY);
		mCardViewHolder.drinkCheck.getThumbDrawable().mutate().setColorFilter(drinkColor, PorterDuff.Mode.MULTIPLY);

	}

	/**
	 * Enabling plays a 100 ms pulse to 1.15 scale and back; disabling changes state without
	 * animation.
	 */
	private void updateDoneButtonState(boolean selected) {
		mDoneButton.setEnabled(selected);
		mDoneButton.setWigglyClickable(selected);
		if (selected) {
			ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(mDoneButton, "scaleX", 1, 1.15F, 1);
			ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(mDoneButton, "scaleY", 1, 1.15F, 1);

			AnimatorSet set = new AnimatorSet();
			set.setDuration(100);
			set.setInterpolator(sDecelerate);
			set.playTogether(scaleXAnim, scaleYAnim);
			set.start();
		}
	}

	private void onCardTriggered() {
		startCardAnimation();
	}

	private boolean showSpecialCardIfNeeded() {

		Game game = GameManager.getGame(getActivity());
		SpecialCard sc = game.getCurrentTurn().getSpecialCard();
		if (sc == null) {
			return false;
		}
		// putBackOnDeck also runs from onCreateView before the fragment resumes; in that case no
		// dialog is shown.
		if (isResumed()) {
			String text = sc.getText();
			int color = GameManager.getGame(getActivity()).getCurrentPlayer().getColor();
			SpecialCardDialogFragment.newInstance(text, color).show(getChildFragmentManager(), "SPECIAL_CARD");
		}
		return false;
	}


	private String mMediaPath;


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * First half of the flip: the card turns edge-on, grows to 1.2 and halves its drag offset, and
	 * showCardContent continues from there. mShowingCard is set first, so a state save in mid-flip
	 * restores the front face.
	 */
	private void startCardAnimation() {
		mShowingCard = true;

		mCard.setOnClickListener(null);

		ViewPropertyAnimator.animate(mCard)
				.rotationY(90F)
				.scaleY(1.2F)
				.scaleX(1.2F)
				.setDuration(300)
				.setStartDelay(0)
				.translationX(ViewHelper.getTranslationX(mCard) / 2)
				.translationY(ViewHelper.getTranslationY(mCard) / 2)
				.setInterpolator(sAccelerate)
				.setListener(showCardContent);

	}


	@Override
	public void onDestroy() {
		super.onDestroy();


	}

	/**
	 * Warns when taking this card could reach maxPoints. Dare and drink each add the difficulty, so
	 * with 8 points, max 10 and difficulty 1: 8+1+1 = 10, and it shows 2 points away.
	 */
	private void checkVictoryNear() {
		Game game = GameManager.getGame(getActivity());
		int totalPoints = game.getCurrentTurn().getPlayer().getPoints();
		int maxPoints = game.getMaxPoints();
		boolean closeVictory = totalPoints + 2 * game.getCurrentTurn().getCard().getDifficulty() >= maxPoints;
		if (closeVictory) {
			showAboutToWinHeadsUp(maxPoints - totalPoints);
		}
	}

	private void showAboutToWinHeadsUp(int ptsAway) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.almost_winning_title));
		// ptsAway goes into the message's format placeholder.
		builder.setMessage(String.format(getString(R.string.almost_winning_message), ptsAway));
		builder.setNeutralButton(getString(R.string.almost_winning_btn_label), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		builder.show();

	}

	/**
	 * Tints Done with the new player's colour and prepares mNewPlayerName, whose name-change
	 * animation starts from the pre-draw listener on the next frame.
	 */
	private void updateColorTheme() {
		Player player = GameManager.getGame(getActivity()).getCurrentPlayer();
		int color = player.getColor();
		mDoneButton.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);


		mNewPlayerName.setTextColor(color);
		mNewPlayerName.setVisibility(View.VISIBLE);

		// Example: for the name "Ana", characters 0–3 use the bold condensed face and the rest of
		// the turn message uses the regular condensed face.
		SpannableString ss = new SpannableString(player.getName() + getString(R.string.its_your_turn));
		int nameLength = player.getName().length();
		ss.setSpan(new AnyTypefaceSpan(getActivity(), "Roboto-BoldCondensed.ttf"), 0, nameLength, 0);
		ss.setSpan(new AnyTypefaceSpan(getActivity(), "Roboto-Condensed.ttf"), nameLength, ss.length(), 0);

		mNewPlayerName.setText(ss);
		mNewPlayerName.getViewTreeObserver().addOnPreDrawListener(mAnimateChangePlayers);
	}


	private void updatePicsIndicator() {
		Game game = GameManager.getGame(getActivity());
		try {
			Turn lastTurn = game.getCurrentTurn();
			if (lastTurn != null) {
				List<Media> medias = lastTurn.getAttachedMedias();
				if (medias != null) {
					int count = medias.size();
				}
			}
		} catch (NullPointerException ex) {

		}


	}

	@Override
	public void onResume() {
		super.onResume();
		updatePicsIndicator();
	}

	/**
	 * Index 2 of the compound drawables is the end-side drawable that setCardData places on
	 * drinkText.
	 */
	private void updateCardColorTheme() {
		int color = GameManager.getGame(getActivity()).getCurrentPlayer().getColor();
		mCardViewHolder.titleText.setTextColor(color);
		mCardViewHolder.darePointsText.setTextColor(color);
		mCardViewHolder.drinkPointsText.setTextColor(color);
		mCardViewHolder.dareIcon.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		mCardViewHolder.drinkText.setTextColor(color);
		mCardViewHolder.drinkText.getCompoundDrawables()[2].setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

	}

	/**
	 * Installs the drag listener again and rotates the advice: the text queued last time is shown,
	 * and a new one is queued. On the first call nothing is queued, so a fresh advice is picked.
	 * Example: A shown and B queued, then the next call shows B and queues C.
	 */
	private void showCardBackFace() {
		mCard.setOnTouchListener(mCardDragTouch);
		mCardBackFace.setVisibility(View.VISIBLE);
		mCardContent.setVisibility(View.INVISIBLE);

		mGoodAdvice.setVisibility(View.VISIBLE);

		CharSequence topAdvice = mGoodAdviceBack.getText();
		if (TextUtils.isEmpty(topAdvice)) {
			AdviceItem ai = GameManager.getGame(getActivity()).getAdvices().pickAdvice(getActivity());
			mGoodAdvice.setText(ai.getText());
		} else {
			mGoodAdvice.setText(topAdvice);
		}

		AdviceItem advice = GameManager.getGame(getActivity()).getAdvices().pickAdvice(getActivity());
		mGoodAdviceBack.setText(advice.getText());


	}

	private void showCardFrontFace() {
		mCardBackFace.setVisibility(View.INVISIBLE);
		mCardContent.setVisibility(View.VISIBLE);


	}

	/**
	 * Scores first, then checks for a win. Otherwise the player index wraps (with 3 players, index
	 * 2 becomes 0), and the current turn is cleared so a new one is dealt for the next player.
	 */
	private boolean moveToNextPlayerOrEndGame() {
		registerPlayerTurn();
		if (checkVictory()) {
			return true;
		} else {
			Game game = GameManager.getGame(getActivity());
			game.setCurrentPlayerTurn((game.getCurrentPlayerTurn() + 1) % game.getPlayers().size());
			game.setCurrentTurn(null);
			createCurrentPlayerTurnIfNeeded();
			return false;
		}
	}

	/**
	 * Reads the points of the turn's player, which registerPlayerTurn has just updated.
	 */
	private boolean checkVictory() {
		Game game = GameManager.getGame(getActivity());
		int totalPoints = game.getCurrentTurn().getPlayer().getPoints();
		int maxPoints = game.getMaxPoints();
		return totalPoints >= maxPoints;

	}

	/**
	 * Does nothing when a turn already exists, which makes it safe to call again after recreation.
	 */
	private void createCurrentPlayerTurnIfNeeded() {
		Game game = GameManager.getGame(getActivity());
		Turn currentTurn = game.getCurrentTurn();
		if (currentTurn == null) {
			Player currentPlayer = game.getCurrentPlayer();
			currentTurn = new Turn();
			currentTurn.setPlayer(currentPlayer);

			// When the game's turn list is empty or null, no special card is tried, so the opening
			// turn has none.
			if (game.getTurns() != null) {
				if (game.getTurns().size() > 0) {
					SpecialCard sc = game.getSpecialDeck().tryToPickSpecialCard(getActivity());
					currentTurn.setSpecialCard(sc);
				}
			}

			Card card = game.getDeck().pickACard(getActivity());
			currentTurn.setCard(card);
			game.setCurrentTurn(currentTurn);
		}
	}

	/**
	 * Fills the front face. Dare and drink both show the same difficulty, since each one scores it
	 * in registerPlayerTurn.
	 */
	private void setCardData(Card card) {

		CardViewHolder cv = mCardViewHolder;
		Context context = getActivity();
		cv.titleText.setText(card.getDare());
		cv.subtitleText.setText(card.getDareSubtitle());
		cv.darePointsText.setText("+" + card.getDifficulty() + " pts");
		cv.drinkPointsText.setText("+" + card.getDifficulty() + " pts");
		cv.author.setText(TextUtils.isEmpty(card.getAuthor()) ? "" : "by " + card.getAuthor());
		cv.deckName.setText(card.getCardDeckName());

		cv.drinkText.setCompoundDrawablesWithIntrinsicBounds(null, null, card.getDrinksIconDrawable(context), null);
		Drawable icon = card.getDareIconDrawable(context);
		if (icon != null) {
			// A remote icon still loading for an earlier card must not replace this one.
			Glide.clear(target);
			cv.dareIcon.setImageDrawable(icon);
		} else {
			// The default picture shows until Glide delivers the remote icon into target.
			cv.dareIcon.setImageResource(R.drawable.default_card);
			String url = card.getIconRemoteUrl();
			if (!TextUtils.isEmpty(url)) {
				Glide.with(getActivity())
						.load(url)
						.into(target);

			}
		}

	}

	/**
	 * Each chosen challenge adds the card's difficulty, so doing both counts double; e.g.
	 * difficulty 3 with both gives +6. Doing both also sets the preference that stops the hint
	 * dialog. The turn is saved afterwards.
	 */
	private void registerPlayerTurn() {

		Game game = GameManager.getGame(getActivity());

		Turn turn = game.getCurrentTurn();
		if (turn.isDidDare()) {
			game.getCurrentPlayer().increasePoints(turn.getCard().getDifficulty());
		}

		if (turn.isDidDrink()) {
			game.getCurrentPlayer().increasePoints(turn.getCard().getDifficulty());
		}

		if (turn.isDidDare() && turn.isDidDrink()) {
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
					.putBoolean("LEARNT_BOTH_CHALLANGES", true)
					.apply();
		}

		game.saveTurn(turn);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the hosting activity does not implement
		// OnFragmentInteraction.
		mListener = (OnFragmentInteraction) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteraction {
		public void onPlayerChanged();
	}

	/**
	 * Tilts the touched view about its X axis toward the touched half and springs it back on
	 * release; returning false leaves the event to other handlers.
	 */
	public View.OnTouchListener cardTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.d("IPKU_IN_GAME", "card touched");
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				int sign;
				float height = v.getHeight();
				float touchY = event.getY();
				// Example: a touch in the top half tilts the view +4 degrees, and a touch in the
				// bottom half tilts it -4 degrees.
				if (touchY < height / 2) {
					sign = 1;
				} else {
					sign = -1;
				}
				ViewPropertyAnimator.animate(v)
						.rotationX(sign * 4)
						.setDuration(100)
						.setListener(null)
						.setStartDelay(0)
						.setInterpolator(sDecelerate);

			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

				ViewPropertyAnimator.animate(v)
						.rotationX(0)
						.setDuration(150)
						.setListener(null)
						.setStartDelay(0)
						.setInterpolator(sOvershoot);
			}
			return false;
		}
	};

}
