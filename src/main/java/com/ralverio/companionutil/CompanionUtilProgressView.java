/*
 * Shows four image views that animate in a staggered loop, each switching to a randomly chosen
 * shape image whenever its animation ends. Each view is paired with an AnimationData holding its
 * animation, current image id and start offset. The constructors fill that list, and onStart loads
 * and starts the animations. The end listener picks the next image, rejects arrangements that
 * match an exclusion pattern, and restarts. The first view's end sets a shared base time, so the
 * stagger between views is kept across cycles.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Progress View.
 * 
 * <p>
 * 
 * <pre>
 * 
 *  ---------------------------------
 *  | [Image1] | [Image2] | [Image3] | [Image4] |
 *  ---------------------------------
 *  
 * </pre>
 * 
 * <p>
 * <em>Note:</em>
 * <ul>
 * <li>When you embed this view into your layout, need to call onStart() / onStop() / onDestroy() in activity.
 * </ul>
 */
public class CompanionUtilProgressView extends LinearLayout {
	/**
	 * Per-view state; isValidPattern reads mImageResourceId from all four entries, so changing one
	 * entry changes what the check sees.
	 */
	private static class AnimationData {
		private Animation mAnimation;
		private int mImageResourceId;
		/**
		 * Alpha the view had after inflation; the end listener sets alpha to 0 while swapping the
		 * image, and the start listener puts this value back.
		 */
		private final float mAlpha;
		private CompanionUtilProgressImageView mImageView = null;
		private long mStartOffset = 0;
		private long mStartTime = 0; // used when keep start relative time between next pair of side by side animation
		/**
		 * Set by initialize so that the next animation end keeps the initial image instead of a
		 * random one.
		 */
		private boolean mIsFirstDraw = false;

		public AnimationData(int index, CompanionUtilProgressImageView imageView) {
			mImageView = imageView;
			// Index times 200 ms, e.g. the fourth view (index 3) is delayed 600 ms.
			mStartOffset = CompanionUtilProgressView.ANIMATION_START_DELAY * index;
			mAlpha = mImageView.getAlpha();
			initialize();
		}

		public void initialize() {
			mImageResourceId = mImageView.getInitialImageResourceId();
			mImageView.setInitialImageResource();
			mIsFirstDraw = true;
		}

		public void startAnimation() {
			// mStartTime changes only in setNextAnimationStartTime, so until the first view ends a
			// cycle it keeps its earlier value.
			mAnimation.setStartTime(mStartTime);
			mImageView.setAnimation(mAnimation);
		}

		public void setNextAnimationStartTime(long firstAnimationStartTime) {
			// E.g. base 10000 ms for index 2 gives 10400 ms, keeping the 200 ms spacing per view.
			mStartTime = mStartOffset + firstAnimationStartTime;
		}

		public void stopAnimation() {
			if (null != mAnimation) {
				// The listener is removed before cancel so that an end callback caused by
				// cancelling cannot pick a new image and restart the animation.
				mAnimation.setAnimationListener(null);
				mAnimation.cancel();
				mAnimation = null;
			}
		}
	}

	private final List<AnimationData> mAnimationData = new ArrayList<AnimationData>();
	private static final int PATTERN_CHECK_LIMIT = 7;
	protected static final int EXCLUSION_PATTERN_WILDCARD = -1;
	/**
	 * Instance field initializers run after the superclass constructor, so the getContext() used
	 * by R_drawable is already set here.
	 */
	private final int[] IMAGE_ID_LIST = {
			R_drawable("companionutil_drawable_progress_triangle"), R_drawable("companionutil_drawable_progress_circle"),
			R_drawable("companionutil_drawable_progress_cross"), R_drawable("companionutil_drawable_progress_square")
	};
	/**
	 * Each row matches when its three non-wildcard positions all show the cross image, so any
	 * arrangement with three or four crosses is rejected.
	 */
	private final int[][] EXCLUSION_PATTERN = {
			{
					EXCLUSION_PATTERN_WILDCARD, R_drawable("companionutil_drawable_progress_cross"),
					R_drawable("companionutil_drawable_progress_cross"),
					R_drawable("companionutil_drawable_progress_cross")
			},
			{
					R_drawable("companionutil_drawable_progress_cross"), EXCLUSION_PATTERN_WILDCARD,
					R_drawable("companionutil_drawable_progress_cross"),
					R_drawable("companionutil_drawable_progress_cross")
			},
			{
					R_drawable("companionutil_drawable_progress_cross"),
					R_drawable("companionutil_drawable_progress_cross"), EXCLUSION_PATTERN_WILDCARD,
					R_drawable("companionutil_drawable_progress_cross")
			},
			{
					R_drawable("companionutil_drawable_progress_cross"),
					R_drawable("companionutil_drawable_progress_cross"),
					R_drawable("companionutil_drawable_progress_cross"), EXCLUSION_PATTERN_WILDCARD
			}
	};

	/**
	 * The ms of time delay to start relative animation
	 */
	private static final long ANIMATION_START_DELAY = 200;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Context.
	 */
	public CompanionUtilProgressView(Context context) {
		super(context);
		ConstructorInternal(context);
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Context.
	 * @param attrs
	 *            Attribute Set.
	 */
	public CompanionUtilProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ConstructorInternal(context);
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Context.
	 * @param attrs
	 *            Attribute Set.
	 * @param defStyle
	 *            Def.Style.
	 */
	public CompanionUtilProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ConstructorInternal(context);
	}

	/**
	 * Inflates with this view as root, so the four image views looked up below are children of
	 * this layout.
	 */
	protected View layoutInflate(Context context) {
		return (LayoutInflater.from(context).inflate(R_layout("companionutil_layout_progress_view"), this));
	}

	protected int[] getImageIdList() {
		return (this.IMAGE_ID_LIST);
	}

	protected int[][] getExclusionPattern() {
		return (this.EXCLUSION_PATTERN);
	}

	private void ConstructorInternal(Context context) {
		// In the layout editor nothing is inflated and the list stays empty, so onStart, onStop
		// and initialize do nothing.
		if (isInEditMode() == false) {
			final View thisView = layoutInflate(context);

			mAnimationData
					.add(new AnimationData(0, (CompanionUtilProgressImageView) thisView
							.findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview1"))));
			mAnimationData
					.add(new AnimationData(1, (CompanionUtilProgressImageView) thisView
							.findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview2"))));
			mAnimationData
					.add(new AnimationData(2, (CompanionUtilProgressImageView) thisView
							.findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview3"))));
			mAnimationData
					.add(new AnimationData(3, (CompanionUtilProgressImageView) thisView
							.findViewById(R_id("com_ralverio_companionutil_id_progress_animation_imageview4"))));
		}
	}

	/**
	 * Starts the staggered animation of all images.
	 * Each time an image's animation ends, a new image is picked at random and the animation restarts.
	 */
	public void onStart() {
		for (final AnimationData animationData : mAnimationData) {
			// A fresh animation is loaded on each onStart, replacing the one that onStop cleared.
			animationData.mAnimation = AnimationUtils.loadAnimation(animationData.mImageView.getContext(),
					R_anim("companionutil_anim_progress"));
			animationData.mAnimation.setStartOffset(animationData.mStartOffset);
			animationData.mAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					animationData.mImageView.setAlpha(animationData.mAlpha);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// nop
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (animation.hasEnded() == false) {
						// Hides the view while its image changes; onAnimationStart restores the
						// alpha.
						animationData.mImageView.setAlpha(0.0F);

						final int prevImageResourceId = animationData.mImageResourceId;
						Random random = new Random();
						int[] imageIdArray = getImageIdList();
						int i;

						// Random Make IDs
						for (i = 0; i < PATTERN_CHECK_LIMIT; i++) {
							animationData.mImageResourceId = imageIdArray[random.nextInt(imageIdArray.length)];
							if (isValidPattern()) {
								break;
							}
						}

						// failed pattern generation
						if (i >= PATTERN_CHECK_LIMIT) {
							animationData.mImageResourceId = prevImageResourceId;
						}

						// just use initial pattern
						if (animationData.mIsFirstDraw == true) {
							animationData.mImageResourceId = prevImageResourceId;
							animationData.mIsFirstDraw = false;
						}

						animationData.mImageView.setImageResource(animationData.mImageResourceId);
						// From here on the stagger comes from the start times, not from the
						// offset.
						animationData.mAnimation.setStartOffset(0);

						// Only the first view's end sets a common base from the animation clock
						// for every view; views that end later restart at that base plus their own
						// offset.
						if (animationData == mAnimationData.get(0)) {
							final long now = AnimationUtils.currentAnimationTimeMillis();
							for (final AnimationData animationDataTemp : mAnimationData) {
								animationDataTemp.setNextAnimationStartTime(now);
							}
						}

						animationData.startAnimation();
					}
				}
			});
			animationData.startAnimation();
		}
	}

	/**
	 * onStop() Procedure
	 */
	public void onStop() {
		for (final AnimationData animationData : mAnimationData) {
			animationData.stopAnimation();
		}
	}

	/**
	 * onDestroy() Procedure
	 */
	public void onDestroy() {
		this.setVisibility(View.INVISIBLE);
		this.onStop();
	}

	/**
	 * Animation Initialize
	 */
	public void initialize() {
		for (int i = 0; i < mAnimationData.size(); i++) {
			mAnimationData.get(i).initialize();
		}
	}

	/**
	 * Returns false when the four current images match any exclusion row position by position,
	 * where a wildcard matches any image. E.g. cross, triangle, cross, cross matches the row with
	 * its wildcard in the second position. Each row needs at least four entries.
	 */
	private boolean isValidPattern() {
		int currentPattern[] = {
				mAnimationData.get(0).mImageResourceId, mAnimationData.get(1).mImageResourceId,
				mAnimationData.get(2).mImageResourceId, mAnimationData.get(3).mImageResourceId
		};
		int i = 0;

		for (final int[] pattern : getExclusionPattern()) {
			// Stops at the first mismatch; i reaching 4 means the whole row matched.
			for (i = 0; i < currentPattern.length && ((pattern[i] == EXCLUSION_PATTERN_WILDCARD) || (pattern[i] == currentPattern[i]));
					i++) {
			}
			if (i >= currentPattern.length) {
				return (false);
			}
		}
		return (true);
	}

	/**
	 * Looks up a resource id by type and name through CompanionUtilResource, using this view's
	 * context.
	 */
	private int R_anim(String target) {
		return (CompanionUtilResource.getResourceId(getContext(), "anim", target));
	}

	private int R_id(String target) {
		return (CompanionUtilResource.getResourceId(getContext(), "id", target));
	}

	protected int R_drawable(String target) {
		return (CompanionUtilResource.getResourceId(getContext(), "drawable", target));
	}

	protected int R_layout(String target) {
		return (CompanionUtilResource.getResourceId(getContext(), "layout", target));
	}
}
