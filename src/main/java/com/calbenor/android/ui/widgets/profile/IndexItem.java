package com.calbenor.android.ui.widgets.profile;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.android.R;
import com.calbenor.android.entity.user.CountryModel;

/**
 * Section header row in the country list: one bold label on a divider-coloured background.
 */
public class IndexItem
  extends LinearLayout
{
  private TextView indexTV;
  
  public IndexItem(Context paramContext)
  {
    this(paramContext, null);
  }
  
  public IndexItem(Context paramContext, AttributeSet paramAttributeSet)
  {
    this(paramContext, paramAttributeSet, 0);
  }
  
  public IndexItem(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
    initView(paramContext);
  }
  
  private void initView(Context paramContext)
  {
    setOrientation(1);
    // Sets its own RecyclerView row params, full width and 24dp high.
    setLayoutParams(new RecyclerView.LayoutParams(-1, paramContext.getResources().getDimensionPixelSize(R.dimen.general_size_24dp)));
    this.indexTV = new TextView(paramContext);
    // Unit 2 is sp, so the 16 size follows the user's font scale.
    this.indexTV.setTextSize(2, 16.0F);
    this.indexTV.setTextColor(paramContext.getResources().getColor(com.vaka.message.R.color.app_black));
    this.indexTV.setTypeface(Typeface.DEFAULT_BOLD);
    setBackgroundColor(paramContext.getResources().getColor(com.calbenor.base.R.color.divider_color));
    this.indexTV.setPadding(paramContext.getResources().getDimensionPixelSize(R.dimen.general_size_24dp), 0, 0, 0);
    // Gravity 16 centres the label vertically in its 24dp row.
    this.indexTV.setGravity(16);
    LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, paramContext.getResources().getDimensionPixelSize(R.dimen.general_size_24dp));
    addView(this.indexTV, localLayoutParams);
  }
  
  public void renderView(CountryModel paramCountryModel)
  {
    // Only the name is shown; a null name gives empty text.
    this.indexTV.setText(paramCountryModel.getName() != null ? paramCountryModel.getName() : "");
  }
}
