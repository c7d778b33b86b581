/*
 * Declares no members and relies entirely on what Strategy itself provides.
 */
package net.vallara.uniform.controller;

import net.vallara.land.controller.Strategy;

public class UniformLandCallback implements Strategy {
}
