/*
 * Implements d, k, j and c of a as no-ops, so subclasses inherit empty handlers.
 */
package ads.adapters;

import e.e.d.u1.a;

public abstract class EmptyAdListener implements a {

    @Override
    public void d() {

    }

    @Override
    public void k() {

    }

    @Override
    public void j() {

    }

    @Override
    public void c() {

    }
}
