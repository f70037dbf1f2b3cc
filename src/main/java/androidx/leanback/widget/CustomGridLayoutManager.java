/*
 * Measures a leanback grid by splitting the incoming specs into a primary size along the scroll
 * direction and a secondary size across it. It then derives the row count and the per-row
 * secondary size from the requested values, and sets the measured size. In vertical orientation
 * with three or fewer items, the height shrinks to the summed item heights, which measureHeight
 * gets by measuring each item unconstrained. Superclass state such as mState is only used between
 * saveContext and leaveContext.
 */
package androidx.leanback.widget;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CustomGridLayoutManager extends GridLayoutManager {
    private static final String TAG = "CustomGridLayoutManager";

    public CustomGridLayoutManager(BaseGridView baseGridView) {
        super(baseGridView);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int i, int i2) {
        // Must run first, because mState and measureScrapChild below depend on the saved recycler
        // and state; leaveContext at the end releases them.
        saveContext(recycler, state);

        int sizePrimary, sizeSecondary, modeSecondary, paddingSecondary;

        // In horizontal orientation the primary size is the width spec i; in vertical orientation
        // the two specs swap roles.
        if (mOrientation == RecyclerView.HORIZONTAL) {
            sizePrimary = View.MeasureSpec.getSize(i);
            sizeSecondary = View.MeasureSpec.getSize(i2);
            modeSecondary = View.MeasureSpec.getMode(i2);
            paddingSecondary = getPaddingTop() + getPaddingBottom();
        } else {
            sizeSecondary = View.MeasureSpec.getSize(i);
            sizePrimary = View.MeasureSpec.getSize(i2);
            modeSecondary = View.MeasureSpec.getMode(i);
            paddingSecondary = getPaddingLeft() + getPaddingRight();
        }

        // The full available secondary size caps the AT_MOST result and is used as-is for EXACTLY.
        mMaxSizeSecondary = sizeSecondary;

        if (mRowSizeSecondaryRequested == ViewGroup.LayoutParams.WRAP_CONTENT) {
            mNumRows = mNumRowsRequested == 0 ? 1 : mNumRowsRequested;
            mFixedRowSizeSecondary = 0;

            // The row-size array is reallocated only when the row count changed; otherwise it is
            // reused.
            if (mRowSizeSecondary == null || mRowSizeSecondary.length != mNumRows) {
                mRowSizeSecondary = new int[mNumRows];
            }

            if (mState.isPreLayout()) {
                updatePositionDeltaInPreLayout();
            }
            // Fills the per-row sizes from the children, and getSizeSecondary then supplies the
            // content size used in the switch below.
            processRowSizeSecondary(true);

            switch (modeSecondary) {
                case View.MeasureSpec.UNSPECIFIED:
                    sizeSecondary = getSizeSecondary() + paddingSecondary;
                    break;
                case View.MeasureSpec.AT_MOST:
                    sizeSecondary = Math.min(getSizeSecondary() + paddingSecondary, mMaxSizeSecondary);
                    break;
                case View.MeasureSpec.EXACTLY:
                    sizeSecondary = mMaxSizeSecondary;
                    break;
                default:
                    throw new IllegalStateException("wrong spec");
            }
        } else {

            switch (modeSecondary) {
                case View.MeasureSpec.UNSPECIFIED:
                    // A requested row size of zero makes one row span the available size minus
                    // padding.
                    mFixedRowSizeSecondary = mRowSizeSecondaryRequested == 0
                            ? sizeSecondary - paddingSecondary : mRowSizeSecondaryRequested;
                    mNumRows = mNumRowsRequested == 0 ? 1 : mNumRowsRequested;
                    sizeSecondary = mFixedRowSizeSecondary * mNumRows
                            + mSpacingSecondary * (mNumRows - 1) + paddingSecondary;
                    break;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.EXACTLY:
                    if (mNumRowsRequested == 0 && mRowSizeSecondaryRequested == 0) {
                        mNumRows = 1;
                        mFixedRowSizeSecondary = sizeSecondary - paddingSecondary;
                    } else if (mNumRowsRequested == 0) {
                        mFixedRowSizeSecondary = mRowSizeSecondaryRequested;
                        // Row count is how many requested rows plus spacing fit, e.g. (1000 + 20)
                        // / (300 + 20) = 3 with integer division.
                        mNumRows = (sizeSecondary + mSpacingSecondary)
                                / (mRowSizeSecondaryRequested + mSpacingSecondary);
                    } else if (mRowSizeSecondaryRequested == 0) {
                        mNumRows = mNumRowsRequested;
                        // Space is split evenly, e.g. size 1000, padding 40, spacing 20, 3 rows
                        // gives (1000 - 40 - 40) / 3 = 306.
                        mFixedRowSizeSecondary = (sizeSecondary - paddingSecondary
                                - (mSpacingSecondary * (mNumRows - 1))) / mNumRows;
                    } else {
                        mNumRows = mNumRowsRequested;
                        mFixedRowSizeSecondary = mRowSizeSecondaryRequested;
                    }
                    // AT_MOST shrinks to the content, e.g. 2 rows of 300, spacing 20, padding 40
                    // gives 660 if that is below the available size.
                    if (modeSecondary == View.MeasureSpec.AT_MOST) {
                        int secondarySize = mFixedRowSizeSecondary * mNumRows
                                + mSpacingSecondary * (mNumRows - 1) + paddingSecondary;
                        sizeSecondary = Math.min(secondarySize, sizeSecondary);
                    }
                    break;
                default:
                    throw new IllegalStateException("wrong spec");
            }
        }
        if (mOrientation == RecyclerView.HORIZONTAL) {

            setMeasuredDimension(sizePrimary, sizeSecondary);
        } else {

            // A short list shrinks to the total height of its items
            if (mState.getItemCount() <= 3) {
                // E.g. two items of 100 and 150, padding 10 + 10, spacing 8 give 278, which
                // replaces a larger available height.
                int itemsHeight = measureHeight() + getPaddingTop() + getPaddingBottom()
                        + mSpacingPrimary * Math.max(mState.getItemCount() - 1, 0);
                if (itemsHeight < sizePrimary) {
                    sizePrimary = itemsHeight;
                }
            }
            setMeasuredDimension(sizeSecondary, Math.min(sizePrimary, sizePrimary));
        }
        leaveContext();
    }

    /**
     * Sums the heights of all items, each measured without constraints.
     */
    private int measureHeight() {
        // Heights are summed after the loop, so if measuring throws partway, the heights gathered
        // so far still count.
        ArrayList<Integer> list = new ArrayList<>();
        try {
            int[] childDimensions = new int[2];
            for (int i = 0; i < mState.getItemCount(); i++) {
                // Zero-size UNSPECIFIED specs let each item take its natural size, and index 1 of
                // childDimensions holds the height.
                measureScrapChild(i,
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        childDimensions);
                int height = childDimensions[1];
                list.add(height);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        int result = 0;
        for (int i = 0; i < list.size(); i++) {
            result += (int) list.get(i);
        }
        return result;
    }
}
