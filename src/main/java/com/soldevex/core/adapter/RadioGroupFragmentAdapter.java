/*
 * Links each RadioGroup child, by its position, to the fragment at the same list index, and keeps
 * one fragment visible in the given container. A checked change finds the button's index, lets
 * onCheckedChanged(int) veto it, and calls showTab, which hides the current fragment and adds or
 * shows the chosen one. currentTab is shared state that decides both which fragment is hidden and
 * which direction the animation slides.
 */
package com.soldevex.core.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

public class RadioGroupFragmentAdapter implements RadioGroup.OnCheckedChangeListener {
	protected List<Fragment> fragments;
	protected int fragmentContentId;
	protected RadioGroup radioGroup;
	protected int currentTab;
	protected FragmentManager fragmentManager;
	protected int slide_right_in;
	protected int slide_left_out;
	protected int slide_left_in;
	protected int slide_right_out;

	public RadioGroupFragmentAdapter(FragmentManager fragmentManager, int fragmentContentId, List<Fragment> fragments,
			RadioGroup radioGroup, int currentTab, int slide_right_in, int slide_left_out, int slide_left_in,
			int slide_right_out) {
		this.fragmentManager = fragmentManager;
		this.fragments = fragments;
		this.fragmentContentId = fragmentContentId;
		this.radioGroup = radioGroup;
		this.currentTab = currentTab;
		this.slide_right_in = slide_right_in;
		this.slide_left_out = slide_left_out;
		this.slide_left_in = slide_left_in;
		this.slide_right_out = slide_right_out;
		((RadioButton) radioGroup.getChildAt(currentTab)).setChecked(true);
		radioGroup.setOnCheckedChangeListener(this);

		// 准备默认的Fragment
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(fragmentContentId, fragments.get(currentTab));
		ft.commit();
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		try {
			for (int i = 0; i < radioGroup.getChildCount(); i++) {
				final RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
				if (rb.getId() == checkedId) {
					// On a veto, re-checking the current tab's button fires this listener again
					// with currentTab equal to the index, so showTab is skipped.
					if (this.onCheckedChanged(i)) {
						if (this.currentTab != i) {
							this.showTab(i);
						}
					} else {
						((RadioButton) radioGroup.getChildAt(this.currentTab)).setChecked(true);
					}
					break;
				}
			}
		} catch (OutOfMemoryError e) {
		} catch (IllegalStateException e) {
		} catch (RuntimeException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Override to refuse a tab switch by returning false; the default allows every switch.
	 */
	public boolean onCheckedChanged(int index) {
		return true;
	}

	// 界面切换
	public void showTab(int index) {
		try {
			Fragment fragment = this.getCurrentFragment();
			fragment.onPause();

			fragment = this.fragments.get(index);
			FragmentTransaction ft = this.obtainFragmentTransaction(index);
			// currentTab still names the outgoing tab here, and obtainFragmentTransaction relied
			// on that when it chose the animation direction.
			ft.hide(this.getCurrentFragment());
			if (fragment.isAdded()) {
				fragment.onResume();
			} else {
				ft.add(this.fragmentContentId, fragment);
			}
			ft.show(fragment);
			ft.commitAllowingStateLoss();

			// Re-checking keeps the buttons in step when showTab is called directly; the listener
			// it fires sees currentTab equal to the index and does nothing more.
			this.currentTab = index;
			((RadioButton) radioGroup.getChildAt(this.currentTab)).setChecked(true);
		} catch (OutOfMemoryError e) {
		} catch (IllegalStateException e) {
		} catch (RuntimeException e) {
		} catch (Exception e) {
		}
	}

	protected FragmentTransaction obtainFragmentTransaction(int index) {
		FragmentTransaction ft = this.fragmentManager.beginTransaction();
		// 设置切换动画
		if (index > this.currentTab) {
			ft.setCustomAnimations(this.slide_right_in, this.slide_left_out);
		} else {
			ft.setCustomAnimations(this.slide_left_in, this.slide_right_out);
		}
		return ft;
	}

	public int getCurrentTab() {
		return this.currentTab;
	}

	public Fragment getCurrentFragment() {
		return this.fragments.get(this.currentTab);
	}
}
