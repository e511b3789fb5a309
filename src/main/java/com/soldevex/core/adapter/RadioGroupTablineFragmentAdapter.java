/*
 * Adds an indicator line under the tabs, starting on tab 0. The line's width and left margin are
 * recomputed after every checked change, so the line follows the current tab. The indicator's
 * layout params must be LinearLayout.LayoutParams.
 */
package com.soldevex.core.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import java.util.List;

public class RadioGroupTablineFragmentAdapter extends RadioGroupFragmentAdapter {
	private ImageView tab_line;
	public int width;

	public RadioGroupTablineFragmentAdapter(FragmentManager fm, List<Fragment> fList, int fragmentId, RadioGroup tg,
			int width, ImageView tlv, int slide_right_in, int slide_left_out, int slide_left_in, int slide_right_out) {
		super(fm, fragmentId, fList, tg, 0, slide_right_in, slide_left_out, slide_left_in, slide_right_out);
		this.width = width;
		this.tab_line = tlv;
		this.updateLine();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		super.onCheckedChanged(group, checkedId);
		updateLine();
	}

	public void updateLine() {
		try {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.tab_line.getLayoutParams();
			lp.width = this.width / fragments.size();
			// The multiply comes before the divide. Example: with width 1000 and 3 fragments, tab
			// 2 gets margin 666, not 2 × 333 = 666 rounded per step. A failed cast or a zero count
			// is swallowed, leaving the line unchanged.
			lp.leftMargin = this.getCurrentTab() * this.width / fragments.size();
			this.tab_line.setLayoutParams(lp);
		} catch (OutOfMemoryError e) {
		} catch (IllegalStateException e) {
		} catch (RuntimeException e) {
		} catch (Exception e) {
		}
	}

}
