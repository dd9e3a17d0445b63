/*
 * A section header row for a list bound to CountryModel entries: a bold 16sp label on a
 * divider-coloured 24dp strip. The view tree is built once in initView, and renderView only swaps
 * the label text, so one instance can be rebound as it is reused.
 */
package com.calbenor.android.ui.widgets.profile;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.android.R;
import com.calbenor.android.entity.user.CountryModel;

public class IndexItem
  extends LinearLayout
{
  private TextView indexTV;
  
  public IndexItem(Context context)
  {
    this(context, null);
  }
  
  public IndexItem(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public IndexItem(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    initView(context);
  }
  
  private void initView(Context context)
  {
    setOrientation(VERTICAL);
    // Sets the row's own height to 24dp, the same as the label's, so the coloured strip and the
    // text line match.
    setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.general_size_24dp)));
    this.indexTV = new TextView(context);
    // In sp, so the 16 size follows the user's font scale.
    this.indexTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
    this.indexTV.setTextColor(context.getResources().getColor(com.vaka.message.R.color.app_black));
    this.indexTV.setTypeface(Typeface.DEFAULT_BOLD);
    setBackgroundColor(context.getResources().getColor(com.calbenor.base.R.color.divider_color));
    this.indexTV.setPadding(context.getResources().getDimensionPixelSize(R.dimen.general_size_24dp), 0, 0, 0);
    // Centres the label vertically in its 24dp row.
    this.indexTV.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.general_size_24dp));
    addView(this.indexTV, textParams);
  }
  
  public void renderView(CountryModel country)
  {
    // The country's name is used as the header label; a null name shows as empty text.
    this.indexTV.setText(country.getName() != null ? country.getName() : "");
  }
}
