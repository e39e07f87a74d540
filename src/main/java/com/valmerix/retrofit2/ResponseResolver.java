package com.valmerix.retrofit2;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.valmerix.customViews.LoadingDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns the answer of a server call into {@link #success} (a 2xx body) or {@link #failure} (an
 * error answer, or no connection). With showLoader the loading dialog shows until the answer
 * comes; with showError a failure's message is shown to the user as a toast, in place of any
 * loading dialog (also one the caller showed). Failures are logged with the API name and the
 * request text.
 */
public abstract class ResponseResolver<T> implements Callback<T> {
    private final Activity activity;
    private final boolean showLoader;
    private final boolean showError;
    private final String apiName;
    private final String params;

    /** No loader; the caller shows its own errors. */
    public ResponseResolver(Activity activity, String apiName, String params) {
        this(activity, false, false, apiName, params);
    }

    /** The caller shows its own errors. */
    public ResponseResolver(Activity activity, boolean showLoader, String apiName, String params) {
        this(activity, showLoader, false, apiName, params);
    }

    public ResponseResolver(Activity activity, boolean showLoader, boolean showError, String apiName, String params) {
        this.activity = activity;
        this.showLoader = showLoader;
        this.showError = showError;
        this.apiName = apiName;
        this.params = params;
        if (showLoader)
            LoadingDialog.show(activity, "Please wait...");
    }

    public abstract void success(T body);

    public abstract void failure(APIError error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            if (showLoader)
                LoadingDialog.dismiss();
            success(response.body());
        } else {
            fail(APIError.fromResponse(response));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        fail(APIError.fromFailure(t));
    }

    private void fail(APIError error) {
        if (showLoader || showError)
            LoadingDialog.dismiss();
        Log.w("ResponseResolver", apiName + " " + params + ": " + error.getStatusCode() + " " + error.getMessage());
        if (showError)
            Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
        failure(error);
    }
}
