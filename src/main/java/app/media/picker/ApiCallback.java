/*
 * Turns an RxJava Observer into a one-method callback: each emitted reply goes to the subclass's
 * onSuccess, and an error shows a short server-error toast. The toast uses the activity, or the
 * fragment's context when the fragment constructor was used. Subscription and completion are
 * ignored.
 */
package app.media.picker;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.taltator.mytrack.vts.R;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * An observer of one server call: the reply goes to onSuccess, a failure shows the server error.
 */
public abstract class ApiCallback<T> implements Observer<T> {
    private final Activity activity;
    private final Fragment fragment;

    public ApiCallback(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public ApiCallback(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public abstract void onSuccess(T response);

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T response) {
        onSuccess(response);
    }

    @Override
    public void onError(Throwable e) {
        // Only one of the two fields is set, by whichever constructor ran. A fragment that is not
        // attached has no context, so in that case no toast is shown.
        Context context = activity != null ? activity : fragment.getContext();
        if (context != null) {
            Toast.makeText(context, R.string.oops_something_wrong_server, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onComplete() {
    }
}
