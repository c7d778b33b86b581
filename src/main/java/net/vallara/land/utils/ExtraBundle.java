package net.vallara.land.utils;

import com.tormerio.commons.utils.Params;

/**
 * The extras sent with a land notification: the same holder as the commons event bus's Params.
 */
public class ExtraBundle extends Params {
}
