package com.privalio.gpstracking.Model.Report;

import com.privalio.gpstracking.Model.Position;

/**
 * A point of a route report: the server sends the positions of the period.
 */
public class Route extends Position {
}
