/*
 * A list row for one country, built in code as a 40dp text line above an inset divider. Every
 * constructor funnels into initView, which builds the views once. renderView then binds a country
 * and a click listener, and may be called again when the row is reused. Taps on the text pass the
 * bound country to the listener.
 */
package com.calbenor.android.ui.widgets.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbenor.android.entity.user.CountryModel;
import com.calbenor.android.ui.adapter.CountryAdapter;
import com.vaka.message.R;

public class CountryItem
  extends LinearLayout
{
  private TextView countryTV;
  /**
   * Both fields are replaced on each renderView, so a reused row reports the latest country.
   */
  private CountryModel mCountry;
  private CountryAdapter.OnCountrySelectedListener mSelectedListener;
  
  public CountryItem(Context context)
  {
    this(context, null);
  }
  
  public CountryItem(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public CountryItem(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    initView(context);
  }
  
  private void initView(Context context)
  {
    // Vertical, so the divider sits below the text.
    setOrientation(VERTICAL);
    this.countryTV = new TextView(context);
    // In sp, so the 14 size follows the user's font scale.
    this.countryTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
    this.countryTV.setTextColor(context.getResources().getColor(R.color.app_black));
    // One 24dp inset serves as the text's start padding and the divider's side margins, so the
    // line starts under the text.
    int inset = context.getResources().getDimensionPixelSize(com.ali.android.R.dimen.general_size_24dp);
    this.countryTV.setPadding(inset, 0, 0, 0);
    // Centres the text vertically in the fixed 40dp row.
    this.countryTV.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(com.ali.android.R.dimen.general_size_40dp));
    addView(this.countryTV, textParams);
    // Divider line below the country name
    View divider = new View(context);
    divider.setBackgroundColor(context.getResources().getColor(com.calbenor.base.R.color.app_divider_color));
    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(com.ali.android.R.dimen.general_divider_line_height));
    dividerParams.leftMargin = inset;
    dividerParams.rightMargin = inset;
    addView(divider, dividerParams);
    // Only the text view is clickable; taps on the divider do nothing.
    this.countryTV.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Before renderView runs, the listener is null, so taps are ignored.
        if (CountryItem.this.mSelectedListener != null) {
          CountryItem.this.mSelectedListener.onItemClick(CountryItem.this.mCountry);
        }
      }
    });
  }
  
  public void renderView(CountryModel country, CountryAdapter.OnCountrySelectedListener listener)
  {
    this.mCountry = country;
    this.mSelectedListener = listener;
    // Name A and code B show as A(B).
    this.countryTV.setText(country.getName() + "(" + country.getCode() + ")");
  }
}
