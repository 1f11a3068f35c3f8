/*
 * Holds one ICE server entry with value semantics: two entries are equal when urls, username and
 * credential are all equal.
 */
package app.core;

import java.util.ArrayList;

/** 一条 ICE 服务器配置：urls 列表 + 用户名/凭据。 */
// JVM-record equivalent: data class (equals/hashCode/toString over fields).
public final class IceEntry {

    public final ArrayList urls;
    public final String username;
    public final String credential;

    public IceEntry(ArrayList urls, String username, String credential) {
        this.urls = urls;
        this.username = username;
        this.credential = credential;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof IceEntry)) return false;
        IceEntry o = (IceEntry) other;
        // All three fields of this entry must be non-null, since equals is called on them
        // directly.
        if (!this.urls.equals(o.urls)) return false;
        if (!this.username.equals(o.username)) return false;
        if (!this.credential.equals(o.credential)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Equal to 31*(31*urls.hashCode() + username.hashCode()) + credential.hashCode().
        return credential.hashCode() + ((username.hashCode() + (urls.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "IceEntry(urls=" + urls + ", username=" + username + ", credential=" + credential + ')';
    }
}
