package com.calvavex.aajizhang.classs;

/**
 * Holds a fee amount tied to a pair of member indexes.
 */
public class Fee {
    public int selfidx;//个人的序号
    public int otheridx;//别人的序号
    public double fee;//费用
}
