/*
 * Reacts to changes in the state of the ZooKeeper session held by
 * ZookeeperUtils.ZookeeperCliHolder. On SyncConnected it releases the latch that createConnection
 * is blocked on. If a session was lost before, it then rebuilds each ephemeral node recorded in
 * ZookeeperUtils.EPHEMERAL_PATH_DATA so that the current session owns it. On Expired or
 * Disconnected it sets a shared flag and asks the holder to open a new connection.
 */
package com.mob.datasync.srv.zookeeper;

import com.lamfire.logger.Logger;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.srv.conf.GlobalVar;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class SessionWatch implements Watcher {

    private static final Logger LOGGER = Logger.getLogger(SessionWatch.class);
    /**
     * Set to true on any expiry or disconnect and never set back to false in this class, so every
     * later SyncConnected runs the restore pass.
     */
    private static boolean SESSION_HAD_FAIL = false;
    /**
     * The holder creates a new latch for each connection attempt and waits on it.
     */
    private CountDownLatch connectedSemaphore;

    public SessionWatch(CountDownLatch connectedSemaphore) {
        this.connectedSemaphore = connectedSemaphore;
    }

    public void process(WatchedEvent event) {

        Watcher.Event.KeeperState state = event.getState();

        System.out.println("Zookeeper 收到事件通知：" + state.name() + "\n\n\n");
        Logger.getLogger("root").info("Zookeeper 收到事件通知：" + state.name() + "\n\n\n");

        if (KeeperState.SyncConnected == event.getState()) {
            if (connectedSemaphore != null) {
                // This wakes the thread waiting in createConnection. The null check lets a watcher
                // built without a latch still work.
                connectedSemaphore.countDown();
            }
            if (SESSION_HAD_FAIL && !ZookeeperUtils.EPHEMERAL_PATH_DATA.isEmpty()) {
                Map<String, String> pathData = new HashMap<String, String>();
                try {
                    // The loop runs over a copy, so changes that other threads make to the shared
                    // map meanwhile do not affect it.
                    pathData.putAll(ZookeeperUtils.EPHEMERAL_PATH_DATA);
                    ZooKeeper zk = ZookeeperUtils.zkHolder.getZk();
                    for (String path : pathData.keySet()) {
                        // A node of the old session stays until that session expires, then
                        // vanishes: it is replaced by one of this session.
                        Stat stat = zk.exists(path, false);
                        // The node's ephemeral owner differs from the current session id, so the
                        // node belongs to the lost session. Version -1 matches any version.
                        if (stat != null && stat.getEphemeralOwner() != zk.getSessionId()) {
                            zk.delete(path, -1);
                        }
                        if (!ZookeeperUtils.exists(path, null)) {
                            ZookeeperUtils.createEphemeralPath(path, pathData.get(path));
                        }
                    }
                } catch (Exception e) {
                    // One failure stops the rest of the paths in this pass. The timer in
                    // ZookeeperUtils later recreates any that are still missing.
                    ErrorOutput.log(e);
                }
            }
            LOGGER.info("Zookeeper SyncConnected Finished" + "\n\n\n");
        } else if (KeeperState.Expired == event.getState() || KeeperState.Disconnected == event.getState()) {
            SESSION_HAD_FAIL = true;
            // createConnection closes the current client before it builds the new one.
            ZookeeperUtils.zkHolder.createConnection(GlobalVar.ZOOKEEPER_CONNECT_LIST, GlobalVar.ZOOKEEPER_SESSION_TIMEOUT);
            LOGGER.info("Zookeeper ReConnected Finished" + "\n\n\n");
        }
    }

}
