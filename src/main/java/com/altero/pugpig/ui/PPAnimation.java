/*
 * Animation subclasses that turn interpolated progress from 0 to 1 into values each frame by
 * linear interpolation between a start and an end. GenericAnimation hands the progress to a
 * callback, MatrixAnimation writes interpolated scale and translation into the transformation's
 * matrix, and SlideAnimation and ZoomAnimation set translation and scale on a view directly.
 */
package com.altero.pugpig.ui;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.altero.pugpig.util.RunnableWith;

public class PPAnimation {

	static public class GenericAnimation extends Animation {

		private final RunnableWith<Float> animationStep;


		/*
		Methods
		*/

		public GenericAnimation(long durationInMilliseconds, RunnableWith<Float> animationStep, final Runnable completion) {
			this.animationStep = animationStep;
			
			// The completion runs from onAnimationEnd; with no completion, no listener is set.
			setDuration(durationInMilliseconds);
			if (completion != null) {
				setAnimationListener(new android.view.animation.Animation.
						AnimationListener() {

					@Override
					public void onAnimationStart(android.view.animation.
							Animation animation) {
						
					}
		
					@Override
					public void onAnimationEnd(android.view.animation.
							Animation animation) {
						completion.run();
					}
		
					@Override
					public void onAnimationRepeat(android.view.animation.
							Animation animation) {
						
					}
				});
			}
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			animationStep.run(interpolatedTime);
		}
	}

	static public class MatrixAnimation extends Animation {

		private final float[] to = new float[9];
		private final float[] from = new float[9];


		/*
		Methods
		*/

		public MatrixAnimation(Matrix from, Matrix to) {
			from.getValues(this.from);
			to.getValues(this.to);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			Matrix matrix = t.getMatrix();
			// Only the X scale is read and used for both axes, so each matrix is treated as
			// uniform scale plus translation, and its other entries are ignored.
			float scale = from[Matrix.MSCALE_X] +
					(to[Matrix.MSCALE_X] - from[Matrix.MSCALE_X]) *
					interpolatedTime;
			float dx = from[Matrix.MTRANS_X] + (to[Matrix.MTRANS_X] -
					from[Matrix.MTRANS_X]) * interpolatedTime;
			float dy = from[Matrix.MTRANS_Y] + (to[Matrix.MTRANS_Y] -
					from[Matrix.MTRANS_Y]) * interpolatedTime;
			matrix.setScale(scale, scale);
			matrix.postTranslate(dx, dy);
		}
	}

	static public class SlideAnimation extends Animation {

		private final View view;
		private final float fromX, toX;


		/*
		Methods
		*/

		public SlideAnimation(View view, float toX) {
			this.view = view;
			// The start is the view's offset when the animation is constructed, not when it begins
			// running.
			fromX = view.getTranslationX();
			this.toX = toX;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float dx = fromX + (toX - fromX) * interpolatedTime;
			view.setTranslationX(dx);
		}
	}

	static public class ZoomAnimation extends Animation {

		private final View view;
		private final float fromX, fromY, toX, toY, fromScale, toScale;


		/*
		Methods
		*/

		public ZoomAnimation(View view, float toScale, Point toCenter) {
			this.view = view;
			fromX = view.getTranslationX();
			fromY = view.getTranslationY();
			// With a target center the end translation is that center minus half the view size, so
			// width 400 and center x 300 give toX 100; with no center the current translation is
			// kept.
			toX = toCenter == null ? fromX : toCenter.x - view.getWidth() * 0.5f;
			toY = toCenter == null ? fromY : toCenter.y - view.getHeight() * 0.5f;
			fromScale = view.getScaleX();
			this.toScale = toScale;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float dx = fromX + (toX - fromX) * interpolatedTime;
			float dy = fromY + (toY - fromY) * interpolatedTime;
			// Scale is applied to both axes and starts from the view's current X scale.
			float ds = fromScale + (toScale - fromScale) * interpolatedTime;
			view.setTranslationX(dx);
			view.setTranslationY(dy);
			view.setScaleX(ds);
			view.setScaleY(ds);
		}
	}
}
