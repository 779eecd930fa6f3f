// Stand-in for the host platform's kd.bos.algo.JoinType: how unmatched rows of a join are kept.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
