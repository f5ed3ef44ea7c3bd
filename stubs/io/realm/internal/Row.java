// Stand-in for Realm Java's io.realm.internal.Row (the in-process Realm replacement): the mediators pass it
// on; objects here are kept as they are, so there is no row behind them.
package io.realm.internal;

public interface Row {
}
