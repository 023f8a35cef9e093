/*
 * Signs the user in by email and password and handles password-reset requests. The sure button
 * validates input in check, then doLogin posts the email and an MD5 hash of the password to the
 * login endpoint. On ErrorCode 0, the returned token and the email are saved to the aajizhang
 * preferences and the screen closes. The forget link opens a managed dialog whose sure button
 * validates an address and runs doForget against setNewPass. Both tasks turn any parse failure
 * into a network-error toast.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.util.HttpPoster;
import com.calvavex.aajizhang.util.MD5;
import com.calvavex.aajizhang.util.ScreenUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Login extends Activity {
    private Button btnCancel = null;
    private Button btnSure = null;
    private EditText email = null;
    private EditText password = null;
    private TextView btnForget = null;
    /**
     * Assigned after init in onCreate. It is only read in doLogin's onPostExecute, which needs a
     * click first, so it is set by then.
     */
    private SharedPreferences setting;
    /**
     * Holds the most recently built dialog so the dialog's own buttons can dismiss it.
     */
    private Dialog dialog = null;
    /**
     * Email typed into the forget dialog. Its sure button writes it; checkEmail and do_ForgetJson
     * (on the background thread) read it.
     */
    private String emailstr = "";
    /**
     * Dialog id for showDialog. Activity builds the dialog once through onCreateDialog and reuses
     * it on later calls with the same id.
     */
    private final int DIALOG_FORGET = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.login);
        init();
        setting = getSharedPreferences("aajizhang", MODE_PRIVATE);
    }

    private void init() {
        email = (EditText) this.findViewById(R.id.email);
        password = (EditText) this.findViewById(R.id.password);
        btnCancel = (Button) this.findViewById(R.id.btnBack);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Login.this.finish();
            }

        });
        btnSure = (Button) this.findViewById(R.id.btnSure);
        btnSure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (check()) {
                    new doLogin().execute();
                }
            }
        });
        btnForget = (TextView) this.findViewById(R.id.btnForget);
        btnForget.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Login.this.showDialog(DIALOG_FORGET);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case DIALOG_FORGET:
                View view = LayoutInflater.from(this).inflate(
                        R.layout.dialog_forget, null);
                // The inflated view is stretched to the screen width reported by ScreenUtil.
                view.setMinimumWidth(ScreenUtil.getWindowWidth(this));
                builder.setView(view);
                final EditText edtEmail = (EditText) view
                        .findViewById(R.id.ipt_email);
                Button btnSure = (Button) view.findViewById(R.id.btnSure);
                btnSure.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        emailstr = edtEmail.getText().toString();
                        if (checkEmail(emailstr)) {
                            new doForget().execute();
                            // The dialog closes right after the task starts, so the result arrives
                            // as a toast over the login screen.
                            dialog.dismiss();
                        } else {
                            Toast.makeText(Login.this, "邮箱格式错误，请检查~",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
        }
        // For an unknown id the builder is still used, giving a dialog with no content view.
        dialog = builder.create();
        return dialog;
    }

    private boolean checkEmail(String str) {
        Pattern emailPattern = Pattern
                .compile("^([a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+)+$");
        // Matches the emailstr field, which the only caller also passes as str.
        Matcher emailMatcher = emailPattern.matcher(emailstr);
        return emailMatcher.matches();
    }

    private boolean check() {
        String emailInput = email.getText().toString();
        String passwordInput = password.getText().toString();
        Pattern pattern =
                Pattern.compile("^([a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+)+$");
        Matcher matcher = pattern.matcher(emailInput);
        boolean isgood = matcher.matches();
        // Checks run in order and stop at the first problem, each with its own toast: empty email,
        // bad format, empty password, then length.
        if (emailInput.equals("")) {
            Toast.makeText(Login.this, "邮箱不能为空", Toast.LENGTH_SHORT).show();
        } else {
            if (!isgood)
                Toast.makeText(Login.this, "邮箱格式错误，请检查~", Toast.LENGTH_SHORT)
                        .show();
            else {
                if (passwordInput.equals("")) {
                    Toast.makeText(Login.this, "密码不能为空", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Length is checked inclusively from 6 to 16 chars: 5 fails, 6 and 16 pass, 17
                    // fails.
                    if (passwordInput.length() <= 16 && passwordInput.length() >= 6) {
                        return true;
                    } else
                        Toast.makeText(Login.this, "密码应为6~16位字符",
                                Toast.LENGTH_SHORT).show();
                }
            }
        }
        return false;
    }

    private String do_ForgetJson() {
        String request = "Money/setNewPass";
        String[] name = {"Email"};
        String[] value = {emailstr};
        HttpPoster httpPoster = new HttpPoster();
        return httpPoster.post("http://ledger.example/" + request, name, value);
    }

    private String do_LoginJson() {
        String request = "Money/login";
        String[] name = {"Email", "Pass"};
        String[] value = {email.getText().toString(),
                MD5.getMD5(password.getText().toString())};
        HttpPoster httpPoster = new HttpPoster();
        return httpPoster.post("http://ledger.example/" + request, name, value);
    }

    private class doForget extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return do_ForgetJson();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject res = new JSONObject(result);
                // Any ErrorCode other than 0 is reported as a network error. A null or non-JSON
                // response throws and gets the same toast.
                int errorcode = res.getInt("ErrorCode");
                switch (errorcode) {
                    case 0:
                        Toast.makeText(Login.this, "重置密码邮件已发出，请注意查收",
                                Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(Login.this, "网络异常，请稍后再试~",
                                Toast.LENGTH_SHORT).show();
                        break;
                }

            } catch (Exception e) {
                Toast.makeText(Login.this, "网络异常，请稍后再试~",
                        Toast.LENGTH_SHORT).show();
            }

        }

    }

    private class doLogin extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return do_LoginJson();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject res = new JSONObject(result);
                int errorcode = res.getInt("ErrorCode");
                switch (errorcode) {
                    case 0:
                        String token = res.getString("Token");
                        // Token and Email are written in two separate edits, each committed on its
                        // own.
                        setting.edit().putString("Token", token).commit();
                        setting.edit()
                                .putString("Email", email.getText().toString())
                                .commit();
                        Toast.makeText(Login.this, "登录成功", Toast.LENGTH_SHORT)
                                .show();
                        // Marks success by setting the shared static MainActivity.restartFlag to
                        // 998 before closing.
                        MainActivity.restartFlag = 998;
                        Login.this.finish();
                        break;
                    // Any nonzero ErrorCode is shown as a wrong email or password.
                    default:
                        Toast.makeText(Login.this, "邮箱或密码错误", Toast.LENGTH_SHORT)
                                .show();
                        break;
                }
            } catch (Exception e) {
                // A missing Token key also lands here, even when ErrorCode was 0.
                Toast.makeText(Login.this, "网络异常，请稍后再试~",
                        Toast.LENGTH_SHORT).show();
            }

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key clears the refresh flag; the cancel button closes without touching it.
            MainActivity.restartRefresh = false;
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
