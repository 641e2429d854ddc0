package com.valritia.song2020;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * In landscape, picks the column count whose width is closest to the portrait column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
  /**
   * Mirrors the last value passed to setSpanCount. Computed counts bypass it, so each recompute
   * starts from the default count.
   */
  protected int spanCount;

  protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public ColumnLayoutListener(final RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // The listener removes itself first so it runs only once per registration;
      // removeOnGlobalLayoutListener needs API 16.
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
    }
  }

  public ColumnGridLayoutManager(final Context context, final int spanCount) {
    super(context, spanCount);
  }

  @Override
  public void setSpanCount(final int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  /**
   * Determines the number of columns to use. Tries to keep column width at the same value in
   * landscape or portrait orientation.
   *
   * @param defaultSpanCount Default number of columns.
   * @return Number of columns actually to use.
   */
  protected final int computeSpanCount(final int defaultSpanCount) {
    final RecyclerView recyclerView = this.recyclerView.get();

    if (recyclerView == null) {
      return defaultSpanCount;
    } else if (recyclerView.getWidth() == 0) {
      final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
      observer.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
      return defaultSpanCount;
    } else {
      final Context context = recyclerView.getContext();

      if (ScreenUtils.isLandscape(context)) {
        // Keep column width in portrait and landscape the same
        final int totalSpace = recyclerView.getWidth();
        final int portraitTotalSpace = ScreenUtils.getPortraitWidth(context);
        // Example: portrait 1080 with 3 columns gives cardWidth 360. At 1920 wide, spans 3/4/5/6
        // give diffs 280/120/24/40, so the loop stops at 6 and returns 5. A default of 0 divides
        // by zero.
        final int cardWidth = portraitTotalSpace / defaultSpanCount;

        int closestDiff = Integer.MAX_VALUE;
        int previousDiff = closestDiff;
        int closestSpan = defaultSpanCount;
        int extraColumns = 0;

        // Try up to nine column counts, starting with the default one
        while (extraColumns < 9) {
          final int span = defaultSpanCount + extraColumns;
          final int columnWidth = totalSpace / span;
          final int currentDiff = Math.abs(columnWidth - cardWidth);

          if (currentDiff < closestDiff) {
            // Remember number of columns and score
            closestSpan = span;
            closestDiff = currentDiff;
          } else if (currentDiff > previousDiff) {
            // Score is getting worse
            break;
          }

          extraColumns++;
          previousDiff = currentDiff;
        }

        return closestSpan;
      } else {
        // No need to keep column width the same in portrait and landscape
        return defaultSpanCount;
      }
    }
  }

  @Override
  public void onAttachedToWindow(final RecyclerView view) {
    super.onAttachedToWindow(view);
    recyclerView = new WeakReference<RecyclerView>(view);
    super.setSpanCount(computeSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerView = new WeakReference<RecyclerView>(null);
  }
}
