// Stand-in for the maps library's Overlay: something a MapView holds; nothing is drawn.
package com.google.android.maps;

public abstract class Overlay {
}
