/*
 * A plain holder with two public fields. describe is also rewritten later through
 * FullProgressDialog.setDescribe.
 */
package netease.permission.sdk;

/** Test double of the optional UI kit's progress data, which the update's progress UI fills by reflection. */
public class ProgressData {
    public String picUrl;
    public String describe;
}
