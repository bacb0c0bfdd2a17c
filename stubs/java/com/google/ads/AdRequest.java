// Stand-in for the ads library's AdRequest (com.google.ads): an empty request, nothing is sent.
package com.google.ads;

public class AdRequest {
}
