package com.calbenor.android.ui.widgets.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbenor.android.entity.user.CountryModel;
import com.calbenor.android.ui.adapter.CountryAdapter;
import com.vaka.message.R;

/**
 * List row holding a country label over an inset divider. A click passes the bound country to the
 * listener.
 */
public class CountryItem
  extends LinearLayout
{
  private TextView countryTV;
  private CountryModel mCountry;
  private CountryAdapter.OnCountrySelectedListener mSelectedListener;
  
  public CountryItem(Context paramContext)
  {
    this(paramContext, null);
  }
  
  public CountryItem(Context paramContext, AttributeSet paramAttributeSet)
  {
    this(paramContext, paramAttributeSet, 0);
  }
  
  public CountryItem(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
    initView(paramContext);
  }
  
  private void initView(Context paramContext)
  {
    // 1 is VERTICAL, so the divider sits below the text.
    setOrientation(1);
    this.countryTV = new TextView(paramContext);
    // Unit 2 is sp, so the 14 size follows the user's font scale.
    this.countryTV.setTextSize(2, 14.0F);
    this.countryTV.setTextColor(paramContext.getResources().getColor(R.color.app_black));
    int i = paramContext.getResources().getDimensionPixelSize(com.ali.android.R.dimen.general_size_24dp);
    this.countryTV.setPadding(i, 0, 0, 0);
    // Gravity 16 centres the text vertically in the fixed 40dp row.
    this.countryTV.setGravity(16);
    LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, paramContext.getResources().getDimensionPixelSize(com.ali.android.R.dimen.general_size_40dp));
    addView(this.countryTV, localLayoutParams);
    // Divider line below the country name
    View localView = new View(paramContext);
    localView.setBackgroundColor(paramContext.getResources().getColor(com.calbenor.base.R.color.app_divider_color));
    LinearLayout.LayoutParams localDividerParams = new LinearLayout.LayoutParams(-1, paramContext.getResources().getDimensionPixelSize(com.ali.android.R.dimen.general_divider_line_height));
    // Same inset as the text padding, so the divider lines up with the label.
    localDividerParams.leftMargin = i;
    localDividerParams.rightMargin = i;
    addView(localView, localDividerParams);
    // Only the label takes clicks. Before renderView sets a listener, clicks do nothing.
    this.countryTV.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        if (CountryItem.this.mSelectedListener != null) {
          CountryItem.this.mSelectedListener.onItemClick(CountryItem.this.mCountry);
        }
      }
    });
  }
  
  public void renderView(CountryModel paramCountryModel, CountryAdapter.OnCountrySelectedListener paramOnCountrySelectedListener)
  {
    this.mCountry = paramCountryModel;
    this.mSelectedListener = paramOnCountrySelectedListener;
    // Shown as "name(code)" with no space before the bracket.
    this.countryTV.setText(paramCountryModel.getName() + "(" + paramCountryModel.getCode() + ")");
  }
}
