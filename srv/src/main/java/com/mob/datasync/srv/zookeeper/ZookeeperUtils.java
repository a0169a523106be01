/*
 * Gives static helpers over one shared ZooKeeper client. The client is kept in ZookeeperCliHolder,
 * connected when the class loads and closed by a JVM shutdown hook. Each helper catches its
 * exceptions, logs them and returns false, "" or an empty list instead of throwing. Nodes made by
 * createEphemeralPath are recorded with their data in EPHEMERAL_PATH_DATA. SessionWatch after a
 * reconnect, and a repeating timer, use that record to recreate missing nodes. deleteNode removes
 * a path from the record.
 */
package com.mob.datasync.srv.zookeeper;

import com.lamfire.json.JSON;
import com.lamfire.logger.Logger;
import com.mob.datasync.core.utils.ErrorOutput;
import com.mob.datasync.core.utils.TimerUtils;
import com.mob.datasync.srv.conf.GlobalVar;
import com.mob.datasync.srv.utils.HealthLogOutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class ZookeeperUtils {

    private static final Logger LOGGER = Logger.getLogger(ZookeeperUtils.class);

    /**
     * The holder is shared with SessionWatch, which reads the client from it and asks it to
     * reconnect.
     */
    static ZookeeperCliHolder zkHolder = new ZookeeperCliHolder();

    /**
     * Maps each path to its data. The map is concurrent because the timer, the watcher and callers
     * all touch it.
     */
    static Map<String, String> EPHEMERAL_PATH_DATA = new ConcurrentHashMap<String, String>();

    static {
        // Runs again and again and recreates any recorded ephemeral node that no longer exists.
        // Nodes that exist are left as they are, even if an old session still owns them.
        TimerUtils.schedule(new Runnable() {
            @Override
            public void run() {
                Map<String, String> pathData = new HashMap<String, String>();
                try {
                    // The loop runs over a copy, for the same reason as in SessionWatch.
                    pathData.putAll(EPHEMERAL_PATH_DATA);
                    HealthLogOutput.log("Zookeeper ephemeral path data: " + pathData);
                    for (String path : pathData.keySet()) {
                        if (!ZookeeperUtils.exists(path, null)) {
                            ZookeeperUtils.createEphemeralPath(path, pathData.get(path));
                        }
                    }
                } catch (Exception e) {
                    ErrorOutput.log(e);
                }
            }
        }, 1800L, 1800L);

        /**
         * 尝试连接zookeeper
         */
        zkHolder.createConnection(GlobalVar.ZOOKEEPER_CONNECT_LIST, GlobalVar.ZOOKEEPER_SESSION_TIMEOUT);

        /**
         * 退出时 关闭zookeeper连接
         */
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                zkHolder.releaseConnection();
            }
        }));
    }

    /**
     * Loading the class connects first. It then prints the root's children and the data of each
     * child.
     */
    public static void main(String[] args) {
        String root = "/";
        List<String> res = listNodes(root);
        System.out.println(JSON.toJSONString(res));

        for (String child : res) {
            System.out.println(ZookeeperUtils.readData(root + child));
        }
    }

    /**
     * 创建临时节点
     */
    public static boolean createEphemeralPath(String path, String data) {
        //记录临时节点及数据
        ZookeeperUtils.EPHEMERAL_PATH_DATA.put(path, data);
        // The path is recorded before this try, so it stays recorded even if creation fails, and
        // the timer retries it.
        try {
            ZooKeeper zk = zkHolder.getZk();

            if (zk.exists(path, false) != null) {
                // An existing node only gets its data overwritten. Its mode is kept, so a
                // persistent node stays persistent.
                writeData(path, data);
            } else {
                // Parent is the text before the last '/', e.g. "/a/b/c" gives "/a/b", and "/a" gives
                // "/". Only that one level is created, so its own parent must already exist.
                String parentPath = path.substring(0, Math.max(path.lastIndexOf("/"), 1));
                if (zk.exists(parentPath, false) == null) {
                    createPersistentPath(parentPath, null);
                }
                // A null data gives a node with no data.
                zk.create(path, data == null ? null : data.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
            }
        } catch (Exception e) {
            LOGGER.error("createEphemeralPath fail, cause exception");
            LOGGER.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * 创建持久节点
     */
    public static boolean createPersistentPath(String path, String data) {
        try {
            ZooKeeper zk = zkHolder.getZk();
            // ZooKeeper throws if the node exists already or its parent is missing, and then this
            // returns false.
            zk.create(path, data == null ? null : data.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

        } catch (Exception e) {
            LOGGER.error("createPersistentPath fail, cause exception");
            LOGGER.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * 读取指定节点数据内容
     */
    public static String readData(String path) {
        try {
            ZooKeeper zk = zkHolder.getZk();
            // Null data and any failure both give "", so callers cannot tell them apart.
            byte[] data = zk.getData(path, false, null);
            if (data == null) {
                return "";
            }
            return new String(data);
        } catch (Exception e) {
            LOGGER.error("readData fail, cause exception");
            LOGGER.error(e.getMessage(), e);
            return "";
        }
    }

    /**
     * 更新指定节点数据内容
     */
    public static boolean writeData(String path, String data) {
        try {
            ZooKeeper zk = zkHolder.getZk();
            // Version -1 overwrites whatever version the node has. A missing node throws, and then
            // this returns false.
            zk.setData(path, data == null ? null : data.getBytes(), -1);
            return true;

        } catch (Exception e) {
            LOGGER.error("writeData fail, cause exception");
            LOGGER.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * 删除节点
     */
    public static void deleteNode(String path) {
        try {
            // The record is removed first, so neither the timer nor SessionWatch will recreate the
            // node.
            if (EPHEMERAL_PATH_DATA.containsKey(path)) {
                EPHEMERAL_PATH_DATA.remove(path);
            }
            ZooKeeper zk = zkHolder.getZk();
            // exists returns false on error, so the delete is then skipped. If the node vanishes
            // between the check and the delete, the exception is logged.
            if (exists(path, null)) {
                zk.delete(path, -1);
            }
        } catch (Exception e) {
            LOGGER.error("deleteNode fail, cause exception");
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * 列出指定节点的所有子节点
     */
    public static List<String> listNodes(String path) {
        try {
            ZooKeeper zk = zkHolder.getZk();
            // A null watcher sets no watch.
            return zk.getChildren(path, null);
        } catch (Exception e) {
            LOGGER.error("listNode fail, cause exception");
            LOGGER.error(e.getMessage(), e);
            return new ArrayList<String>();
        }
    }

    /**
     * 列出指定节点的所有子节点，并监听子节点的创建删除
     */
    public static List<String> listNodes(String path, Watcher watcher) {
        try {
            ZooKeeper zk = zkHolder.getZk();
            // ZooKeeper fires a child watch only once, so callers must list again to keep
            // watching.
            return zk.getChildren(path, watcher);
        } catch (Exception e) {
            LOGGER.error("listNode fail, cause exception");
            LOGGER.error(e.getMessage(), e);
            return new ArrayList<String>();
        }
    }

    /**
     * 判断指定节点是否存在，并监听该节点删除
     */
    public static boolean exists(String path, Watcher watcher) {
        try {
            ZooKeeper zk = zkHolder.getZk();
            Stat stat = null;
            // The false flag sets no watch. A given watcher fires once, on creation, deletion or a
            // data change of the node.
            if (watcher == null) {
                stat = zk.exists(path, false);
            } else {
                stat = zk.exists(path, watcher);
            }
            return stat != null;
        } catch (Exception e) {
            LOGGER.error("listNode fail, cause exception");
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    static class ZookeeperCliHolder {

        /**
         * createConnection replaces this, and it stays null only until the first attempt.
         */
        private ZooKeeper zk = null;

        private CountDownLatch connectedSemaphore = null;

        /**
         * 获取zk连接
         */
        public ZooKeeper getZk() {
            // The client is made lazily, only when the field is null. A closed or unconnected
            // client is returned as it is.
            if (zk == null) {
                createConnection(GlobalVar.ZOOKEEPER_CONNECT_LIST, GlobalVar.ZOOKEEPER_SESSION_TIMEOUT);
            }
            return zk;
        }

        public void createConnection(String connectString, int sessionTimeout) {
            //先释放资源，避免问题
            this.releaseConnection();
            try {
                //当zk客户端连接到服务端的时候，再执行后续逻辑
                connectedSemaphore = new CountDownLatch(1);
                zk = new ZooKeeper(connectString, sessionTimeout, new SessionWatch(connectedSemaphore));
                // Waits with no timeout until SessionWatch sees SyncConnected.
                connectedSemaphore.await();
            } catch (Exception e) {
                // Nothing is retried here. zk may hold a client that has not connected yet.
                LOGGER.error("Zookeeper connected fail, cause exception. sleep few seconds reconnect");
                LOGGER.error(e.getMessage(), e);
            }

        }

        /**
         * 关闭连接
         */
        public void releaseConnection() {
            if (this.zk != null) {
                try {
                    // The field keeps the closed client, so getZk does not reconnect after this.
                    this.zk.close();
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
    }
}
