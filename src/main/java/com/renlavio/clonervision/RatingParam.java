/*
 * Plain holder that Gson fills from the rating reply; count is the launch threshold.
 */
package com.renlavio.clonervision;

public class RatingParam {
    int count;
    int position;
}
