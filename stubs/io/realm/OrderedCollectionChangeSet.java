// Stand-in for Realm Java's io.realm.OrderedCollectionChangeSet (the in-process Realm replacement):
// indexes removed (in the old list), inserted and changed (in the new list).
package io.realm;

public interface OrderedCollectionChangeSet {
    enum State { INITIAL, UPDATE, ERROR }

    State getState();

    int[] getInsertions();

    Range[] getDeletionRanges();

    Range[] getInsertionRanges();

    Range[] getChangeRanges();

    class Range {
        public final int startIndex;
        public final int length;

        public Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }
    }
}
