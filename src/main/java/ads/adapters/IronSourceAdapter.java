/*
 * Bridges the callbacks of interface l to this library's LoadListener and CloseListener: a()
 * reports a finished load, a(c) a load failure, e() a close and d(c) a close failure, and each
 * failure is wrapped in a new Exception built from the c argument. f, i and l ignore their events.
 * Either listener may still be unset when an event arrives, and that event is then dropped.
 */
package ads.adapters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import e.e.d.r1.c;
import e.e.d.u1.l;

import ads.core.listeners.CloseListener;
import ads.core.listeners.LoadListener;

public class IronSourceAdapter implements l {

    @Nullable
    private CloseListener closeListener;
    @Nullable
    private LoadListener loadListener;

    public final void setLoadListener(@NonNull LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public final void setCloseListener(@NonNull CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    public void a() {
        if (loadListener != null) {
            loadListener.onAdLoaded();
        }
    }

    @Override
    public void a(@NonNull c error) {
        if (loadListener != null) {
            loadListener.onError(
                new Exception("Provider=IronSource. Code=" + error.a() + ". Message=" + error.b())
            );
        }
    }

    @Override
    public void d(@NonNull c error) {
        if (closeListener != null) {
            // Unlike the load failure, this message carries no Provider=IronSource prefix.
            closeListener.onError(
                new Exception("Code=" + error.a() + ". Message=" + error.b())
            );
        }
    }

    @Override
    public void f() {

    }

    @Override
    public void e() {
        if (closeListener != null) {
            closeListener.onAdClosed();
        }
    }

    @Override
    public void i() {

    }

    @Override
    public void l() {

    }
}
