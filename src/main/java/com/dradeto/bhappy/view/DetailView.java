/*
 * Draws one proposal entry as a large day label centred over a status circle bitmap, with the
 * month name 40dp below it. The entry constructor and setProposalEntry both run
 * loadProposalTypeBitmap, which sets the colour of both paints, decodes the circle drawable and
 * resolves the month string from the entry. onDraw reads that shared state and hands it to doDraw.
 * The layout-inflation constructors install only a placeholder PENDING entry and decode no bitmap,
 * so such a view stays blank until setProposalEntry is called.
 */
package com.dradeto.bhappy.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dradeto.bhappy.R;
import com.dradeto.bhappy.entity.ProposalEntry;

public class DetailView extends View {

    /**
     * Bold paint for the day text. It is also passed to drawBitmap, and its colour is reset for
     * each entry.
     */
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaintMonth = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Decoded for each entry set; until then doDraw skips the whole frame.
     */
    private Bitmap circleBitmap;

    /**
     * Entry being drawn; initView creates a placeholder when a constructor left this null.
     */
    private ProposalEntry proposalEntry;
    /**
     * Localised month label, looked up from the entry's string resource. It stays empty until a
     * lookup runs.
     */
    private String month = "";

    public DetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * The entry is stored before initView runs, so no placeholder is made, and the bitmap is
     * loaded at once so the first frame can draw.
     */
    public DetailView(Context context, ProposalEntry proposalEntry) {
        super(context);
        this.proposalEntry = proposalEntry;
        initView();
        loadProposalTypeBitmap();
    }

    /**
     * Sets typefaces, sizes, alignment and a red default on both paints. It must run before
     * loadProposalTypeBitmap, which overrides the colours.
     */
    private void initView() {

        if (proposalEntry == null) {
            proposalEntry = new ProposalEntry();
            proposalEntry.setType(ProposalEntry.ProposalType.PENDING);
            month = getResources().getString(proposalEntry.getMonthStringRes());
        }

        // Font assets are not loaded in the layout editor, so the paints keep the default typeface
        // there.
        if (!isInEditMode()) {
            Typeface fontBoldType = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.FONT_BOLD));
            Typeface fontLiteType = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.FONT_LITE));
            mPaint.setTypeface(fontBoldType);
            mPaintMonth.setTypeface(fontLiteType);
        }

        mPaint.setStrokeWidth(12);
        // 80dp is converted to pixels and truncated; for example, a density of 2.0 gives 160px.
        int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources()
                .getDisplayMetrics());
        mPaint.setTextSize(fontSize);
        // Centre alignment makes the x given to drawText the text's midpoint, so getWidth()/2
        // centres it.
        mPaint.setTextAlign(Paint.Align.CENTER);

        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.FILL);

        mPaintMonth.setStrokeWidth(3);
        fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
                .getDisplayMetrics());
        mPaintMonth.setTextSize(fontSize);
        mPaintMonth.setTextAlign(Paint.Align.CENTER);

        mPaintMonth.setColor(Color.RED);
        mPaintMonth.setStyle(Paint.Style.FILL);

    }


    /**
     * DONE gets the fixed ARGB value on both paints and the done circle. Every other type, TODAY
     * included, gets black and the today circle when isForToday holds, and otherwise red and the
     * pending circle. A new Bitmap is decoded on every call.
     */
    private void loadProposalTypeBitmap() {
        switch (proposalEntry.getType()) {
            case DONE:
                mPaint.setColor(0xFF27AE60);
                mPaintMonth.setColor(0xFF27AE60);
                circleBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.detail_done_circle);
                break;
            case TODAY:
                if (proposalEntry.isForToday()) {
                    mPaint.setColor(Color.BLACK);
                    mPaintMonth.setColor(Color.BLACK);
                    circleBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.detail_today_circle);
                } else {
                    mPaint.setColor(Color.RED);
                    mPaintMonth.setColor(Color.RED);
                    circleBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.detail_pending_circle);
                }
                break;
            default:
                if (proposalEntry.isForToday()) {
                    mPaint.setColor(Color.BLACK);
                    mPaintMonth.setColor(Color.BLACK);
                    circleBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.detail_today_circle);
                } else {
                    mPaint.setColor(Color.RED);
                    mPaintMonth.setColor(Color.RED);
                    circleBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.detail_pending_circle);
                }
                break;
        }
        // Resolved here so the label always matches the current entry.
        month = getResources().getString(proposalEntry.getMonthStringRes());
    }

    public ProposalEntry getProposalEntry() {
        return proposalEntry;
    }

    /**
     * Reloads colours and bitmap, then postInvalidate, which works from any thread, schedules
     * onDraw.
     */
    public void setProposalEntry(ProposalEntry proposalEntry) {
        this.proposalEntry = proposalEntry;
        loadProposalTypeBitmap();
        postInvalidate();
    }

    /**
     * The circle is centred in the view. The day text has its baseline at the vertical centre, and
     * the month text sits 40dp lower.
     */
    private void doDraw(Canvas c, String centralText, String month, ProposalEntry.ProposalType type) {

        // With no bitmap yet nothing is drawn, not even the text.
        if (circleBitmap == null) {
            return;
        }

        // Integer halves centre the bitmap; for example, a view 300px wide with a 200px bitmap
        // gives left = 150 - 100 = 50.
        c.drawBitmap(circleBitmap, getWidth() / 2 - circleBitmap.getWidth() / 2, getHeight() / 2 - circleBitmap.getHeight() / 2, mPaint);
        c.drawText(centralText, getWidth() / 2, getHeight() / 2, mPaint);
        // save/restore limits the 40dp shift to the month text.
        c.save();
        c.translate(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
        c.drawText(month, getWidth() / 2, getHeight() / 2, mPaintMonth);
        c.restore();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0);
        if (proposalEntry != null) {
            doDraw(canvas, proposalEntry.getMonthDayStr(), month, proposalEntry.getType());
        }
    }
}
