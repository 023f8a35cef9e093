/*
 * Holds one member's id, name, avatar, phone and label as strings defaulting to empty, with
 * section defaulting to "n".
 */
package com.calvavex.aajizhang.classs;

/**
 * 用于记录成员的信息
 */
public class MemberInfo {
    public String id="";
    public String name="";
    public String avatar="";
    public String phone="";
    public String label="";
    public String section="n";
    public String get(String s){
                return null;
    }
}
