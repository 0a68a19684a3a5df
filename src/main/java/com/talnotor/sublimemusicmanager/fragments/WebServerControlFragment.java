package com.talnotor.sublimemusicmanager.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.WMMApp;
import com.talnotor.sublimemusicmanager.activities.ControlPanelActivity;

/**
 * The fragment that contains the button to control the starting/stopping of the
 * HTTP server.
 */
public class WebServerControlFragment extends Fragment implements View.OnClickListener
{
  private View mView; // Main view of this Fragment.
  private MenuItem startServerMenuItem = null; // MenuItem to start/stop server.
  private WMMApp wmmApp;

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    // The application object is cached here so that onCreateView can read the server state before
    // any view exists.
    wmmApp = (WMMApp) context.getApplicationContext();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(R.layout.fragment_web_server, container, false);
    // This must be set before the start/stop animation calls below, because they look up views
    // through mView and not through rootView.
    mView = rootView;

    // Check if there's an active server session.
    // If so, then we shall load the "server already started" UI.
    if (wmmApp.isStarted())
    {
      startServerAnimation();
      // The host must be a ControlPanelActivity. Any other host makes this cast throw
      // ClassCastException.
      ControlPanelActivity activity = (ControlPanelActivity) getActivity();
      activity.requestQRCodeGeneration();
    }

    else
    // Show the "server stopped" UI instead.
    {
      stopServerAnimation();
    }

    // Automatically start the server if the Activity is loading for the first time.
    if (savedInstanceState == null)
    { // Start up the server only on the first time.
      ControlPanelActivity activity = (ControlPanelActivity) getActivity();
      // savedInstanceState is null only on the first creation, so recreating the fragment (for
      // example on rotation) does not try to start the server again.
      activity.startServerAutomaticallyIfEnabled();
    }

    // Set up OnClick Listeners for the Buttons
    Button startBtn = (Button) rootView.findViewById(R.id.startBtn);
    startBtn.setOnClickListener(this);
    final Button directBtn = (Button) rootView.findViewById(R.id.directServerBtn);
    directBtn.setOnClickListener(this);

    setHasOptionsMenu(true); // Enable the MenuItem for this Fragment.

    return rootView;
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // After detach this is null, and setIPLabelText checks for that before touching views.
    mView = null;
  }

  @Override
  public void onClick(View view)
  {
    // Clicks that arrive after the fragment is detached are ignored, since getActivity() would
    // then be null.
    if (isAdded())
    {
      ControlPanelActivity activity = (ControlPanelActivity) getActivity();

      switch (view.getId())
      {
        case R.id.startBtn:
          activity.onToggleServerBtnClick();
          break;
        case R.id.directServerBtn:
          activity.onDirectServerBtnClick();
          break;
        default:
          break;
      }
    }
  }

  // Menu methods //

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.menu_server, menu);
    // The item is kept so the start/stop view methods can swap its icon. It stays null until the
    // menu is created, which is why those methods check for null.
    startServerMenuItem = menu.findItem(R.id.action_start_server);
    if (wmmApp.isStarted())
    { // Change Icon to "pause"
      // Only the running case changes the icon here. Otherwise the icon from the menu resource
      // stays.
      startServerMenuItem.setIcon(R.drawable.ic_pause);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  // Other methods //

  /**
   * Set this Fragment's view to being "server running".
   */
  private void setViewAsServerStarted()
  {
    Button startBtn = (Button) mView.findViewById(R.id.startBtn);
    startBtn.setText(R.string.stop_server);
    final TextView instructionTextView = (TextView) mView.findViewById(R.id.instructionTextView2);

    // Connection type 1 is Wifi Direct, the same value the service checks.
    if (wmmApp.getConnectionType() == 1) // Wifi Direct connection.
    {
      startBtn.setBackgroundResource(R.drawable.button_blue);
      startBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_direct, 0, 0, 0);
      instructionTextView.setText(getString(R.string.instructions_web_server_2_direct));
    }
    else
    {
      startBtn.setBackgroundResource(R.drawable.button);
      startBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause, 0, 0, 0);
      instructionTextView.setText(getString(R.string.instructions_web_server_2));
    }

    if (startServerMenuItem != null)
    {
      startServerMenuItem.setIcon(R.drawable.ic_pause);
    }

    TextView ipLabel = (TextView) mView.findViewById(R.id.ip_label);
    // The label shows the loading text until setIPLabelText supplies the address.
    ipLabel.setText(getString(R.string.loading));
  }

  /**
   * Set this Fragment's view to being "server stopped".
   */
  private void setViewAsServerStopped()
  {
    Button startBtn = (Button) mView.findViewById(R.id.startBtn);
    startBtn.setText(R.string.start_server);
    startBtn.setBackgroundResource(R.drawable.button);
    startBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play, 0, 0, 0);

    if (startServerMenuItem != null)
    {
      startServerMenuItem.setIcon(R.drawable.ic_play);
    }
  }

  /**
   * Adjust the Views to start the server animations.
   */
  public void startServerAnimation()
  {
    setViewAsServerStarted();

    LinearLayout firstLayout = (LinearLayout) mView.findViewById(R.id.firstLayoutContainer);
    LinearLayout secondLayout = (LinearLayout) mView.findViewById(R.id.secondLayoutContainer);
    LinearLayout directLayout = (LinearLayout) mView.findViewById(R.id.directLayoutContainer);

    // stopServerAnimation reverses exactly these three visibilities.
    firstLayout.setVisibility(View.GONE);
    directLayout.setVisibility(View.GONE);
    secondLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Adjust the Views to stop the server animations.
   */
  public void stopServerAnimation()
  {
    setViewAsServerStopped();

    LinearLayout firstLayout = (LinearLayout) mView.findViewById(R.id.firstLayoutContainer);
    LinearLayout secondLayout = (LinearLayout) mView.findViewById(R.id.secondLayoutContainer);
    LinearLayout directLayout = (LinearLayout) mView.findViewById(R.id.directLayoutContainer);

    firstLayout.setVisibility(View.VISIBLE);
    directLayout.setVisibility(View.VISIBLE);
    secondLayout.setVisibility(View.GONE);

  }

  // Accessor methods //
  public MenuItem getStartServerMenuItem()
  {
    return startServerMenuItem;
  }

  public void setStartServerMenuItem(MenuItem startServerMenuItem)
  {
    this.startServerMenuItem = startServerMenuItem;
  }

  public void setIPLabelText(String text)
  {
    // This may be called after onDetach, when mView is null.
    if (mView != null)
    {
      TextView ipLabel = (TextView) mView.findViewById(R.id.ip_label);
      ipLabel.setText(text);
    }
  }

}
