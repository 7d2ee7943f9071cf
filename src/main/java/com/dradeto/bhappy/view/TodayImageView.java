/*
 * An ImageView that draws its own drawable and, when an entry is set, overlays the entry's day and
 * month text shifted 10dp right and 6dp down. setProposalEntry stores the entry, recolours both
 * paints through loadFontColor, resolves the month string and schedules a redraw. With a null
 * entry only the drawable is drawn, and in the layout editor nothing is drawn at all.
 */
package com.dradeto.bhappy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.dradeto.bhappy.R;
import com.dradeto.bhappy.entity.ProposalEntry;

public class TodayImageView extends ImageView {

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaintMonth = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ProposalEntry proposalEntry;
    /**
     * Month label set by setProposalEntry; empty until then.
     */
    private String month = "";

    public TodayImageView(Context context) {
        super(context);
        initView();
    }

    public TodayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TodayImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * No entry exists yet when the constructors call this, so month stays empty here. It sets 27dp
     * bold and 15dp light text, both black and centre-aligned.
     */
    void initView() {
        if (proposalEntry != null) {
            month = getResources().getString(proposalEntry.getMonthStringRes());
        }

        if (!isInEditMode()) {
            Typeface fontBoldType = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.FONT_BOLD));
            Typeface fontLiteType = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.FONT_LITE));
            mPaint.setTypeface(fontBoldType);
            mPaintMonth.setTypeface(fontLiteType);
        }

        mPaint.setStrokeWidth(10);
        int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, getResources()
                .getDisplayMetrics());
        mPaint.setTextSize(fontSize);
        mPaint.setTextAlign(Paint.Align.CENTER);

        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);

        mPaintMonth.setStrokeWidth(3);
        fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
                .getDisplayMetrics());
        mPaintMonth.setTextSize(fontSize);
        mPaintMonth.setTextAlign(Paint.Align.CENTER);

        mPaintMonth.setColor(Color.BLACK);
        mPaintMonth.setStyle(Paint.Style.FILL);

    }

    /**
     * DONE uses the fixed ARGB value, TODAY is always black, and other types are black when
     * isForToday holds and red otherwise. The caller must pass a non-null entry.
     */
    private void loadFontColor() {
        switch (proposalEntry.getType()) {
            case DONE:
                mPaint.setColor(0xFF27AE60);
                mPaintMonth.setColor(0xFF27AE60);
                break;
            case TODAY:
                mPaint.setColor(Color.BLACK);
                mPaintMonth.setColor(Color.BLACK);
                break;
            default:
                if (proposalEntry.isForToday()) {
                    mPaint.setColor(Color.BLACK);
                    mPaintMonth.setColor(Color.BLACK);
                } else {
                    mPaint.setColor(Color.RED);
                    mPaintMonth.setColor(Color.RED);
                }
                break;
        }
    }

    public ProposalEntry getProposalEntry() {
        return proposalEntry;
    }

    public void setProposalEntry(ProposalEntry proposalEntry) {
        this.proposalEntry = proposalEntry;

        // A null entry leaves the previous colours and month in place, and onDraw then draws no
        // text.
        if (proposalEntry != null) {
            loadFontColor();
            month = getResources().getString(proposalEntry.getMonthStringRes());
        }

        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0);

        // In the layout editor drawing is skipped entirely, the drawable included.
        if (!isInEditMode()) {
            // Draws the drawable within its current bounds instead of calling super.onDraw.
            getDrawable().draw(canvas);
            if (proposalEntry != null) {
                canvas.save();
                // The shift applies to both labels; for example, a density of 2.0 gives 20px right
                // and 12px down.
                canvas.translate((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
                        .getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources()
                        .getDisplayMetrics()));
                canvas.drawText(proposalEntry.getMonthDayStr(), getWidth() / 2, getHeight() / 2, mPaint);
                // This translation adds to the first, so the month baseline falls 15dp below the
                // day baseline.
                canvas.translate(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
                        .getDisplayMetrics()));
                canvas.drawText(month, getWidth() / 2, getHeight() / 2, mPaintMonth);
                // Undoes both translations together.
                canvas.restore();
            }
        }
    }

}
