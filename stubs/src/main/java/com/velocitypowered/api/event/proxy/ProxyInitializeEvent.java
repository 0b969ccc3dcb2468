// Stand-in for the Velocity API (no registry serves it).
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
