/*
 * Shows a login screen unless a token is already stored in the "PREFERENCE" shared preferences, in
 * which case ProductActivity is opened straight away. PlaceholderFragment reads the user name and
 * password and starts GetSignature, which fetches a token through WebFunction.getToken on a
 * background thread. Back on the main thread, it stores the cleaned token and user name, opens
 * ProductActivity and finishes the host activity. A non-cancelable progress dialog covers the
 * screen from onPreExecute until the end of onPostExecute.
 */
package com.weldalor.jtrewards;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.weldalor.jtrewards.product.ProductActivity;

import parsing.WebFunction;

public class MainActivity extends ActionBarActivity {
    /**
     * Set to the activity itself in onCreate and used to build the intent to ProductActivity.
     */
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context=this;

      // GetSignature writes "token" and "user" to this same file; an absent token reads as the ""
      // default.
      SharedPreferences sp=getSharedPreferences("PREFERENCE", MODE_PRIVATE);

        // A stored token means the user is already logged in
        if(!sp.getString("token","").equals(""))
        {
            Intent intent = new Intent(context, ProductActivity.class);
            startActivity(intent);
            finish();
        }

        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * Taken from the host activity in onCreate; used for toasts, the dialog, preferences and
         * starting ProductActivity.
         */
        Context thisContext;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            thisContext=getActivity();
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {


            final View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            final EditText userName = (EditText) rootView.findViewById(R.id.userName);
            final EditText password = (EditText) rootView.findViewById(R.id.passwordText);
            Button login = (Button) rootView.findViewById(R.id.loginButton);

            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toast appears only when both fields are empty; if either has text the
                    // request is sent and the server's answer decides.
                    if(userName.getText().toString().equals("") && password.getText().toString().equals(""))
                    {
                        Global.Toast("User name or Password is incorrect",thisContext);
                    }
                    else {
                        // The order matters: doInBackground reads the user name from args[0] and
                        // the password from args[1].
                        new GetSignature().execute(userName.getText().toString(), password.getText().toString());
                    }

                }
            });

            return rootView;
        }

        /**
         * The result type is unused, since doInBackground returns null; the outcome travels
         * through the token and user fields, written in doInBackground and read in onPostExecute.
         */
        class GetSignature extends AsyncTask<String, Void, String> {
            ProgressDialog dialog;
            String token="";
            String user="";
            @Override
            public String doInBackground(final String... args) {

                token=WebFunction.getToken(args[0],args[1]);
                user=args[0];
                return null;
            }

            @Override
            public void onPreExecute() {
                // Not cancelable, so the user can't start a second login while one runs; each
                // branch of onPostExecute ends with the dismiss below.
                dialog=ProgressDialog.show(thisContext, "", "Processing...");
                dialog.setCancelable(false);
            }

            @Override
            public void onPostExecute(final String result) {
                // Connectivity is checked only after the request has returned, to choose which
                // message explains a failure.
                if(Global.isNetworkAvailable(thisContext))
                {
                    // Both "" and "ERROR" count as a failed login.
                    if(!token.equals("") && !token.equals("ERROR")) {

                        // Quotes and then all whitespace are removed, e.g. "ab 12" followed by a
                        // newline becomes ab12.
                        token = token.replaceAll("\"", "");
                        token=token.replaceAll("\\s+","");
                        // This stored token is what onCreate checks to skip login on the next
                        // launch.
                        // thisContext, not getActivity(): the fragment may be detached by now.
                        thisContext.getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putString("token", token).commit();
                        thisContext.getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putString("user", user).commit();
                        Intent intent = new Intent(thisContext, ProductActivity.class);
                        thisContext.startActivity(intent);

                        // getActivity() is null once the fragment is detached, so finishing is
                        // skipped in that case.
                        if (isAdded()) {
                            getActivity().finish();
                        }
                    }
                    else
                    {
                        Global.Toast("User name or Password is incorrect",thisContext);
                    }

                }
                else
                {
                    Global.Toast("You must be connected to the Internet to login.",thisContext);
                }
                dialog.dismiss();
            }
        }
    }
}
