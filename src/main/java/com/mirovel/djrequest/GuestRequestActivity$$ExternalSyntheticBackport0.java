/*
 * An empty final class that declares no fields or methods.
 */
package com.mirovel.djrequest;

public final class GuestRequestActivity$$ExternalSyntheticBackport0 {
}
