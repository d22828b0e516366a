/*
 * Shows a one-page intro pager and leaves it for the main screen when the user swipes
 * right-to-left on the last page or presses Back. The pager's touch listener passes every event to
 * a GestureDetector. Its onFling checks the swipe and, on the last page, posts finishIntro 200 ms
 * later through the activity's Handler. finishIntro records in the account settings that the intro
 * was seen, saves them, opens Main and finishes this activity.
 */
package unique.packagename.registration.intro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.callmama.rcs.R;

import app.core.BaseActivity;
import intro.web.IntroPageOne;
import intro.web.IntroPageThree;
import intro.web.IntroPageTwo;
import app.intro.ui.FreeCallFragment;
import app.intro.ui.InviteFragment;
import app.intro.ui.RatesFragment;
import app.settings.callbacks.AppSettings;
import app.settings.callbacks.SettingsStore;

import lib.voip.log.Logger;

import unique.packagename.Main;
import unique.packagename.VippieApplication;

public class IntroActivity extends BaseActivity {
   
   public ViewPager pager;
   public IntroPagerAdapter pagerAdapter;
   
   /**
    * Created with the activity on the UI thread, so the delayed finishIntro posted through it also
    * runs there.
    */
   public Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        // Back never returns to an earlier screen here: it marks the intro as seen and moves on to
        // Main, the same as the final swipe.
        finishIntro();
    }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.intro_main);
      
      pager = (ViewPager) findViewById(R.id.viewpager);
      pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
      pager.setAdapter(pagerAdapter);
      
      final GestureDetector gestureDetector = new GestureDetector(this,
            new GestureDetector.SimpleOnGestureListener()
            {
               @Override
               public boolean onDown(MotionEvent e)
               {
                  // Returning true lets the touch listener claim ACTION_DOWN, so the rest of the
                  // gesture keeps arriving at the detector and onFling can fire.
                  return true;
               }

               @Override
               public boolean onDoubleTap(MotionEvent e)
               {
                  return super.onDoubleTap(e);
               }

               @Override
               public void onLongPress(MotionEvent e)
               {
                  super.onLongPress(e);
               }
               // this just catch the 'leave' scroll action to finish the intro activity
               @Override
               public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
               {
                  try{
                     // A swipe that drifts more than 250 px vertically is not taken as a leave
                     // swipe. A horizontal one must cover over 120 px leftward at more than 200
                     // px/s.
                     if (Math.abs(e1.getY() - e2.getY()) > 250)
                        return false;
                     // right to left swipe
                     if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200)
                     {
                        String msg = "current Item: " + pager.getCurrentItem() + "childCount: " + pager.getChildCount();
                        Logger.debug(msg);
                        // getCount() is the page count, so this matches only the last index. With it
                        // returning 1, page 0 is already the last page.
                        if (pager.getCurrentItem() + 1 == pagerAdapter.getCount())
                        {
                           // The 200 ms delay lets the fling animation play out before the
                           // activity is replaced.
                           handler.postDelayed(new Runnable() {
                              public void run() {
                                 finishIntro();
                              }
                           }, 200);
                        }
                     }
                  }
                  catch (Exception e)
                  {
                     // Any failure while reading the gesture is only logged, and the fling is
                     // still reported as not handled.
                     Logger.warn("Intro Fling exception: ", e);
                  }
                  
                  return false;
               }

               @Override
               public boolean onSingleTapConfirmed(MotionEvent e)
               {
                  return super.onSingleTapConfirmed(e);
               }
               
            });
      pager.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View v, MotionEvent event)
         {
            return gestureDetector.onTouchEvent(event);
         }
      });
   }

   public void finishIntro()
   {
      // The account is cast to AppSettings to reach its settings store. The flag is saved to the
      // default prefs before Main starts.
      SettingsStore ss = (((AppSettings)VippieApplication.getAccount()).settingsStore);
      ss.settings.get("was_intro").setBoolean(true);
      ss.saveToDefaultPrefs();

      Intent intent = new Intent(IntroActivity.this, Main.class);
      startActivity(intent);
      finish();
   }
   
   public class IntroPagerAdapter extends FragmentPagerAdapter
   {

      /**
       * Only the length of this array is used: getCount caps it at 1, and getItem serves fragments
       * from countedPages instead.
       */
      public Fragment pages[] = { new IntroPageOne(), new IntroPageTwo(), new IntroPageThree() };
      
      public Fragment countedPages[] = { new FreeCallFragment(), new InviteFragment(), new RatesFragment() };
      
      public IntroPagerAdapter(FragmentManager fm)
      {
         super(fm);
      }

      @Override
      public int getCount()
      {
         return Math.min(pages.length, 1);
      }

      @Override
      public Fragment getItem(int index)
      {
         // The pager asks only for indexes below getCount, so with a count of 1 only
         // countedPages[0] is returned.
         return countedPages[index];
      }

   }
}
