/*
 * Shows a progress view or a main view supplied by a subclass, inside a view switcher with two
 * children, and switches between them. onCreate builds the layout and asks getDefaultView which
 * child to show first. switcherState records which child is visible, so showProgressView and
 * showMainView only move the switcher when the other child is wanted.
 */
package com.eldetec.android.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.eldetec.ontrack.R;
import com.eldetec.ontrack.base.BaseActivity;
import com.eldetec.util.DebugUtil;

public abstract class ProgressActivity
	extends BaseActivity {
   public static final int PROGRESS_STATE = 0;
   public static final int VIEW_STATE = 1;
   private ViewSwitcher switcher;
   /**
    * Starts at PROGRESS_STATE because the first child added is the one displayed, and onCreate
    * adds the progress view first unless the subclass asks otherwise.
    */
   private int switcherState = PROGRESS_STATE;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      View progress = View.inflate(this, R.layout.progress, null);

      // Window features must be requested before setContentView, so this call has to stay ahead of
      // it.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.v40_graph_base_layout);

      TextView title_txv = (TextView)findViewById(R.id.top_bar_title_tx);
      String title = getTitle().toString();

      // Drops a fixed ten-character prefix from the activity title so the top bar shows only the
      // screen name.
      if (title.startsWith("OnTrack - ")) {
         title = title.substring(10);
      }
      title_txv.setText(title);

      switcher = (ViewSwitcher)findViewById(R.id.v40_graph_viewswitcher);

      if (getDefaultView() == ProgressActivity.PROGRESS_STATE) {
         switcher.addView(progress);
         switcher.addView(getMainView());
      } else {
         switcher.addView(getMainView());
         switcher.addView(progress);
         switcherState = ProgressActivity.VIEW_STATE;
      }
      setAnimation();
   }

    protected int getDefaultView() {
        return PROGRESS_STATE;
    }

    public int getSwitcherState() {
        return switcherState;
    }

    public void showProgressView() {
        DebugUtil.debug(this, "Requested to show progress screen");
        if (switcherState == VIEW_STATE) {
            DebugUtil.debug(this, "Changing to progress screen");
            setAnimation();
            // With two children, showPrevious and showNext both wrap around to the other child, so
            // either child order works.
            switcher.showPrevious();
            switcherState = PROGRESS_STATE;
        }
    }

    public void showMainView() {
        DebugUtil.debug(this, "Requested to show main screen");
        if (switcherState == PROGRESS_STATE) {
            DebugUtil.debug(this, "Changing to main screen");
            setAnimation();
            switcher.showNext();
            switcherState = VIEW_STATE;
        }
    }

    private void setAnimation() {
    }

    /**
     * Return the main view that will be displayed when there is no progress
     * being shown.
     * 
     * @return The view.
     */
    protected abstract View getMainView();
}
