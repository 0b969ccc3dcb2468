/*
 * Adapts a protocol warning to this package's Warning interface by holding it and forwarding every
 * level, code and message read to it.
 */
package fr.brivelia.libs.mysql.cj.xdevapi;

public class WarningImpl implements Warning {

    private fr.brivelia.libs.mysql.cj.protocol.Warning message;

    public WarningImpl(fr.brivelia.libs.mysql.cj.protocol.Warning rootMessage) {
        this.message = rootMessage;
    }

    public int getLevel() {
        return this.message.getLevel();
    }

    public long getCode() {
        return this.message.getCode();
    }

    public String getMessage() {
        return this.message.getMessage();
    }

}
