/*
 * Finds devices on the local network by UDP broadcast on a fixed port and exchanges text AT
 * commands with the device that is currently selected. start opens the socket and launches a
 * receive thread. Each time a receive waits SCAN_INTERVAL ms with no data, that thread broadcasts
 * a scan request and ages every known device, dropping those that miss DEVICE_TIMEOUT rounds in a
 * row. Packets whose destination is this instance's random six-byte address register their sender:
 * the first sender while the list is empty becomes the AP entry with index 0, and later senders
 * become cameras numbered from 1. Listener callbacks are posted to the main thread, and callers
 * and the receive thread share the device list, which is a CopyOnWriteArrayList.
 */
package mykj.cytxipc.com.Tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 设备AT命令管理器
 * 支持AP网桥和摄像头设备的发现与通信
 */
public class NetAtManager {
    private static final String TAG = "NetAtManager";
    
    // 协议常量
    private static final byte WNB_NETAT_CMD_SCAN_REQ = 0x01;
    /**
     * Values for the first byte of every packet. This class sends the request codes, and the
     * response codes are the only ones handlePacket acts on beyond registering the sender.
     */
    private static final byte WNB_NETAT_CMD_SCAN_RESP = 0x02;
    private static final byte WNB_NETAT_CMD_AT_REQ = 0x03;
    private static final byte WNB_NETAT_CMD_AT_RESP = 0x04;
    
    // 配置
    private static final int NETAT_PORT = 56789;
    /**
     * Receive buffer size; a longer datagram is cut to this length by receive.
     */
    private static final int NETAT_BUFF_SIZE = 2048;
    /**
     * Cap on mDevices: once it holds 32 entries, new senders are logged and ignored.
     */
    private static final int NETAT_DEV_CNT = 32;  // 最多32个设备
    /**
     * Start value of each device's countdown. Any packet from the device resets it, and each idle
     * receive round lowers it by one, so a device is removed after four idle rounds in a row.
     */
    private static final int DEVICE_TIMEOUT = 4;  // 4次扫描未响应则删除
    /**
     * Used as the socket read timeout in ms, so it sets how often scans and aging run while
     * nothing arrives.
     */
    private static final int SCAN_INTERVAL = 500; // 扫描间隔500ms
    
    // 设备信息
    public static class NetAtDevice {
        public byte[] addr = new byte[6];  // MAC地址
        /**
         * Counts down from DEVICE_TIMEOUT in checkDeviceTimeout.
         */
        public int timeout;                 // 超时计数
        public boolean used;                // 是否有效
        public boolean isAP;                // 是否为AP网桥（第一个发现的设备）
        public int deviceIndex;             // 设备序号（0=AP，1=第一个摄像头，2=第二个摄像头...）
        
        /**
         * 获取MAC地址的字符串表示
         */
        public String getMacAddress() {
            // The & 0xFF turns each signed byte into 0..255, so a byte of -1 prints as FF rather
            // than a negative number.
            return String.format("%02X-%02X-%02X-%02X-%02X-%02X",
                addr[0] & 0xFF, addr[1] & 0xFF, addr[2] & 0xFF,
                addr[3] & 0xFF, addr[4] & 0xFF, addr[5] & 0xFF);
        }
        
        /**
         * 获取设备类型描述
         */
        public String getDeviceType() {
            // Concatenation binds tighter than ?:, so a camera with index 2 yields 摄像头2 while the
            // AP yields only AP网桥.
            return isAP ? "AP网桥" : "摄像头" + deviceIndex;
        }
        
        /**
         * 获取设备显示名称
         */
        public String getDisplayName() {
            if (isAP) {
                return "AP网桥 (" + getMacAddress() + ")";
            } else {
                return "摄像头" + deviceIndex + " (" + getMacAddress() + ")";
            }
        }
        
        /**
         * 检查MAC地址是否相同
         */
        public boolean isSameMac(byte[] otherMac) {
            // An array that is not exactly six bytes never matches.
            if (otherMac == null || otherMac.length != 6) {
                return false;
            }
            for (int i = 0; i < 6; i++) {
                if (addr[i] != otherMac[i]) {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * A new device starts unused with index -1; addOrUpdateDevice fills in the address, flags
         * and index before adding it to the list.
         */
        public NetAtDevice() {
            timeout = DEVICE_TIMEOUT;
            used = false;
            isAP = false;
            deviceIndex = -1;
        }
    }
    
    // 回调接口
    public interface NetAtListener {
        /**
         * Each of these callbacks runs on the main thread through mHandler.
         */
        void onDeviceFound(NetAtDevice device);
        void onDeviceLost(NetAtDevice device);
        void onAtResponse(String response);
        void onError(String error);
    }
    
    // 成员变量
    private Context mContext;
    /**
     * Bound to the main looper so that listener callbacks run on the UI thread instead of the
     * receive thread.
     */
    private Handler mHandler;
    private DatagramSocket mSocket;
    private Thread mRecvThread;
    /**
     * volatile because the receive thread polls it in its loop while stop() clears it from another
     * thread.
     */
    private volatile boolean mRunning;
    /**
     * Source address written into every packet sent; a received packet is accepted only when its
     * destination equals it.
     */
    private byte[] mLocalAddr = new byte[6];
    private List<NetAtDevice> mDevices;
    private NetAtListener mListener;
    /**
     * Target of sendAtCommand. It is set by selectDevice or by the first device found, and it is
     * moved or cleared when devices time out.
     */
    private NetAtDevice mCurrentDevice;
    
    private static NetAtManager sInstance;
    
    /**
     * 获取单例实例
     */
    public static synchronized NetAtManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetAtManager(context);
        }
        return sInstance;
    }
    
    private NetAtManager(Context context) {
        // Keeps the application context so that the singleton does not hold on to an Activity.
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
        mRunning = false;
        mDevices = new CopyOnWriteArrayList<>();
        mCurrentDevice = null;
        
        // 生成本机地址
        generateRandomMac();
    }
    
    /**
     * 生成随机MAC地址
     */
    private void generateRandomMac() {
        // Seeded with the current time in ms and fills all six bytes; it runs once per instance.
        Random random = new Random(System.currentTimeMillis());
        random.nextBytes(mLocalAddr);
    }
    
    /**
     * 启动NetAt服务
     */
    public synchronized boolean start(String localIp) {
        // A second call while running returns true and does not open another socket.
        if (mRunning) {
            Log.w(TAG, "NetAtManager already running");
            return true;
        }
        
        try {
            // 创建UDP套接字
            mSocket = new DatagramSocket(NETAT_PORT);
            mSocket.setBroadcast(true);
            // This read timeout drives the scan and aging cycle in RecvTask.
            mSocket.setSoTimeout(SCAN_INTERVAL);
            
            // Set before the thread starts, because RecvTask exits at once if it sees false.
            mRunning = true;
            
            // 启动接收线程
            mRecvThread = new Thread(new RecvTask());
            mRecvThread.start();
            
            Log.i(TAG, "NetAtManager started on port " + NETAT_PORT);
            return true;
            
        } catch (SocketException e) {
            // If the port is already bound, start returns false and mRunning stays false.
            Log.e(TAG, "Failed to start NetAtManager", e);
            return false;
        }
    }
    
    /**
     * 停止NetAt服务
     */
    public synchronized void stop() {
        // Cleared first so the receive loop ends; closing the socket then makes a blocked receive
        // throw, and that error is not logged because mRunning is already false.
        mRunning = false;
        
        if (mSocket != null && !mSocket.isClosed()) {
            mSocket.close();
        }
        
        if (mRecvThread != null) {
            try {
                // Waits at most one second for the receive thread to finish.
                mRecvThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        // Devices cleared here produce no onDeviceLost callbacks.
        mDevices.clear();
        mCurrentDevice = null;
        Log.i(TAG, "NetAtManager stopped");
    }
    
    /**
     * 设置监听器
     */
    public void setListener(NetAtListener listener) {
        mListener = listener;
    }
    
    /**
     * 获取设备列表
     */
    public List<NetAtDevice> getDevices() {
        // Returns a copy, so callers can iterate or index it while the receive thread changes the
        // list.
        return new ArrayList<>(mDevices);
    }
    
    /**
     * 选择设备
     */
    public void selectDevice(NetAtDevice device) {
        // The argument is not checked against mDevices; null clears the selection.
        mCurrentDevice = device;
    }
    
    /**
     * 获取当前选择的设备
     */
    public NetAtDevice getCurrentDevice() {
        return mCurrentDevice;
    }
    
    /**
     * 获取AP网桥设备
     */
    public NetAtDevice getAPDevice() {
        for (NetAtDevice device : mDevices) {
            if (device.isAP) {
                return device;
            }
        }
        return null;
    }
    
    /**
     * 获取所有摄像头设备
     */
    public List<NetAtDevice> getCameraDevices() {
        List<NetAtDevice> cameras = new ArrayList<>();
        for (NetAtDevice device : mDevices) {
            if (!device.isAP) {
                cameras.add(device);
            }
        }
        return cameras;
    }
    
    /**
     * 根据序号获取摄像头
     */
    public NetAtDevice getCameraByIndex(int index) {
        // Camera indices can have gaps after removals, so the list is scanned instead of indexed.
        for (NetAtDevice device : mDevices) {
            if (!device.isAP && device.deviceIndex == index) {
                return device;
            }
        }
        return null;
    }
    
    /**
     * 获取摄像头数量
     */
    public int getCameraCount() {
        int count = 0;
        for (NetAtDevice device : mDevices) {
            if (!device.isAP) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * 发送AT命令
     */
    public boolean sendAtCommand(String command) {
        // Both failures are reported to the listener through onError and also return false.
        if (mCurrentDevice == null) {
            notifyError("No device selected");
            return false;
        }
        
        if (!mRunning || mSocket == null) {
            notifyError("NetAtManager not running");
            return false;
        }
        
        try {
            // 准备AT命令数据
            byte[] cmdData = command.getBytes("UTF-8");
            
            // 构建数据包
            ByteBuffer buffer = ByteBuffer.allocate(15 + cmdData.length);
            // For example, the command "AT" gives a 17-byte packet whose length field is 0x0002.
            buffer.order(ByteOrder.BIG_ENDIAN);
            
            // 包头 (1字节命令 + 2字节长度 + 6字节目标地址 + 6字节源地址)
            buffer.put(WNB_NETAT_CMD_AT_REQ);
            buffer.putShort((short)cmdData.length);
            // The packet is broadcast to every host, and the destination field carries the address
            // of the selected device.
            buffer.put(mCurrentDevice.addr);
            buffer.put(mLocalAddr);
            
            // 数据部分
            buffer.put(cmdData);
            
            // The buffer was sized exactly, so array() holds only the bytes written.
            byte[] sendData = buffer.array();
            
            // 广播发送
            InetAddress broadcast = InetAddress.getByName("255.255.255.255");
            // Sent to NETAT_PORT, which is also the port this socket listens on.
            DatagramPacket packet = new DatagramPacket(sendData, sendData.length, broadcast, NETAT_PORT);
            mSocket.send(packet);
            
            Log.d(TAG, "Sent AT command: " + command);
            return true;
            
        } catch (Exception e) {
            // Any failure, such as an encoding or send error, is logged, reported through onError,
            // and returns false.
            Log.e(TAG, "Failed to send AT command", e);
            notifyError("Failed to send AT command: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 发送扫描请求
     */
    private void sendScanRequest() {
        // Called only from the receive thread; it does nothing once the manager is stopped.
        if (!mRunning || mSocket == null) {
            return;
        }
        
        try {
            // 构建扫描请求数据包
            ByteBuffer buffer = ByteBuffer.allocate(15);
            
            // 包头
            buffer.put(WNB_NETAT_CMD_SCAN_REQ);
            // A scan carries no payload, so the whole packet is the 15-byte header.
            buffer.putShort((short)0);  // 数据长度为0
            buffer.put(new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, 
                                  (byte)0xFF, (byte)0xFF, (byte)0xFF});  // 广播地址
            buffer.put(mLocalAddr);
            
            byte[] sendData = buffer.array();
            
            // 广播发送
            InetAddress broadcast = InetAddress.getByName("255.255.255.255");
            DatagramPacket packet = new DatagramPacket(sendData, sendData.length, broadcast, NETAT_PORT);
            mSocket.send(packet);
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to send scan request", e);
        }
    }
    
    /**
     * 接收任务
     */
    private class RecvTask implements Runnable {
        @Override
        public void run() {
            // One buffer is reused for every packet; handlePacket copies out what it keeps before
            // the next receive overwrites it.
            byte[] buffer = new byte[NETAT_BUFF_SIZE];
            
            while (mRunning) {
                try {
                    // A new packet is built each time so its length starts at the full buffer
                    // size, because receive shrinks it to the size of the last datagram.
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    
                    try {
                        // Blocks for at most SCAN_INTERVAL ms.
                        mSocket.receive(packet);
                        handlePacket(packet.getData(), packet.getLength());
                    } catch (SocketTimeoutException e) {
                        // 超时，发送扫描请求
                        sendScanRequest();
                        // Aging runs only on timeouts, so each idle interval counts as one missed
                        // round for every device.
                        checkDeviceTimeout();
                    }
                    
                } catch (IOException e) {
                    if (mRunning) {
                        Log.e(TAG, "Receive error", e);
                    }
                }
            }
        }
    }
    
    /**
     * 处理接收到的数据包
     */
    private void handlePacket(byte[] data, int length) {
        // Packets shorter than 13 bytes are dropped without parsing.
        if (length < 13) {  // 最小包头长度
            Log.d(TAG, "数据包太短，忽略: " + length + " bytes");
            return;
        }
        
        try {
            // Big-endian, matching the byte order sendAtCommand writes.
            ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
            buffer.order(ByteOrder.BIG_ENDIAN);
            
            // 解析包头（长度字段未使用）
            byte command = buffer.get();
            // The length field is skipped; the AT payload is taken as everything after the header
            // up to the end of the datagram.
            buffer.getShort();
            
            byte[] dstAddr = new byte[6];
            byte[] srcAddr = new byte[6];
            buffer.get(dstAddr);
            buffer.get(srcAddr);
            
            // 解析源地址的详细信息
            String srcMacStr = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                srcAddr[0] & 0xFF, srcAddr[1] & 0xFF, srcAddr[2] & 0xFF,
                srcAddr[3] & 0xFF, srcAddr[4] & 0xFF, srcAddr[5] & 0xFF);
            
            String dstMacStr = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                dstAddr[0] & 0xFF, dstAddr[1] & 0xFF, dstAddr[2] & 0xFF,
                dstAddr[3] & 0xFF, dstAddr[4] & 0xFF, dstAddr[5] & 0xFF);
            
            // 检查目标地址是否为本机
            boolean isForLocal = true;
            // Compares the destination with mLocalAddr byte by byte, so this socket's own
            // broadcasts that come back to it are not treated as replies.
            for (int i = 0; i < 6; i++) {
                if (dstAddr[i] != mLocalAddr[i]) {
                    isForLocal = false;
                    break;
                }
            }
            // Past this check, every addressed packet, whatever its command, registers or
            // refreshes its sender.
            if (!isForLocal) {
                return;
            }
            
            // 处理设备发现（静默处理）
            addOrUpdateDevice(srcAddr);
            
            // 处理不同类型的命令
            switch (command) {
                case WNB_NETAT_CMD_SCAN_RESP:
                    // 设备发现响应 - 已在上方处理，不打印日志
                    break;
                        
                // The payload is decoded as UTF-8 and passed to the listener whether or not its
                // sender is the selected device.
                case WNB_NETAT_CMD_AT_RESP:
                    // AT命令响应
                    if (buffer.remaining() > 0) {
                        byte[] atData = new byte[buffer.remaining()];
                        buffer.get(atData);
                        
                        try {
                            String atResponse = new String(atData, "UTF-8");
                            
                            Log.i(TAG, "★ AT响应 - 来自: " + srcMacStr + " 内容: " + atResponse);
                            
                            notifyAtResponse(atResponse);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to parse AT response", e);
                        }
                    } else {
                        Log.d(TAG, "AT响应无数据");
                    }
                    break;
                    
                default:
                    // Unknown command values still counted as activity from the sender above.
                    Log.d(TAG, "未知命令类型: " + command);
                    break;
                }
            
        } catch (Exception e) {
            Log.e(TAG, "处理数据包异常: length=" + length, e);
        }
    }
    
    /**
     * 添加或更新设备
     */
    private void addOrUpdateDevice(byte[] addr) {
        // Used only in the log line written when the list is full.
        String macStr = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
            addr[0] & 0xFF, addr[1] & 0xFF, addr[2] & 0xFF,
            addr[3] & 0xFF, addr[4] & 0xFF, addr[5] & 0xFF);
        
        // 查找是否已存在
        NetAtDevice existing = findDevice(addr);
        // A known sender only has its countdown reset; its type and index keep their first values.
        if (existing != null) {
            // 更新超时计数
            existing.timeout = DEVICE_TIMEOUT;
        } else {
            // 添加新设备
            if (mDevices.size() < NETAT_DEV_CNT) {
                // Only reached while fewer than NETAT_DEV_CNT devices are known.
                NetAtDevice newDevice = new NetAtDevice();
                System.arraycopy(addr, 0, newDevice.addr, 0, 6);
                newDevice.used = true;
                newDevice.timeout = DEVICE_TIMEOUT;
                
                // 判断设备类型
                if (mDevices.isEmpty()) {
                    // 第一个设备作为AP网桥
                    newDevice.isAP = true;
                    // Whichever sender answers first while the list is empty becomes the AP,
                    // including after all earlier devices have timed out.
                    newDevice.deviceIndex = 0;
                    Log.i(TAG, "★★★ AP网桥已发现: " + newDevice.getMacAddress());
                } else {
                    // 后续设备作为摄像头
                    newDevice.isAP = false;
                    // Index is the lowest one no remaining camera holds, e.g. AP plus cameras 1 and 2
                    // gives the next camera index 3; indices are not renumbered when devices are removed.
                    newDevice.deviceIndex = 1;
                    while (getCameraByIndex(newDevice.deviceIndex) != null) {
                        newDevice.deviceIndex++;
                    }
                    Log.i(TAG, "★★★ 摄像头" + newDevice.deviceIndex + "已发现: " + newDevice.getMacAddress());
                }
                
                // Added only after its index is chosen, so the search above never matches the new
                // entry.
                mDevices.add(newDevice);
                notifyDeviceFound(newDevice);
                
                // 如果还没选择设备，默认选择第一个（AP）
                if (mCurrentDevice == null) {
                    // Only when nothing is selected, so an explicit choice made through
                    // selectDevice is kept.
                    mCurrentDevice = newDevice;
                }
                
                // 打印设备列表
                Log.i(TAG, "设备列表更新 - 总数: " + mDevices.size() + 
                    " (AP:" + (getAPDevice() != null ? "1" : "0") + 
                    " 摄像头:" + getCameraCount() + ")");
            } else {
                Log.w(TAG, "设备列表已满，无法添加: " + macStr);
            }
        }
    }
    
    /**
     * 查找设备
     */
    private NetAtDevice findDevice(byte[] addr) {
        for (NetAtDevice device : mDevices) {
            if (device.isSameMac(addr)) {
                return device;
            }
        }
        return null;
    }
    
    /**
     * 检查设备超时
     */
    private void checkDeviceTimeout() {
        // Devices to drop are collected here and removed in one call after the loop.
        List<NetAtDevice> toRemove = new ArrayList<>();
        
        for (NetAtDevice device : mDevices) {
            // For example, a device last heard with timeout 4 reaches 0 on the fourth idle round
            // and is dropped.
            device.timeout--;
            
            if (device.timeout <= 0) {
                Log.i(TAG, "Device lost: " + device.getMacAddress());
                toRemove.add(device);
                
                // 如果是当前选择的设备，清除选择
                if (device == mCurrentDevice) {
                    mCurrentDevice = null;
                }
                
                notifyDeviceLost(device);
            }
        }
        
        // 移除超时设备
        if (!toRemove.isEmpty()) {
            mDevices.removeAll(toRemove);
            
            // 如果没有当前设备，选择第一个可用设备
            if (mCurrentDevice == null && !mDevices.isEmpty()) {
                // Falls back to the oldest device left; the AP is added while the list is empty,
                // so it is at position 0 whenever it remains.
                mCurrentDevice = mDevices.get(0);
            }
        }
    }
    
    // 回调通知方法
    private void notifyDeviceFound(NetAtDevice device) {
        if (mListener != null) {
            // Posted to the main looper, so the callback runs after this method returns and in the
            // order posted.
            mHandler.post(() -> mListener.onDeviceFound(device));
        }
    }
    
    private void notifyDeviceLost(NetAtDevice device) {
        if (mListener != null) {
            mHandler.post(() -> mListener.onDeviceLost(device));
        }
    }
    
    private void notifyAtResponse(String response) {
        if (mListener != null) {
            mHandler.post(() -> mListener.onAtResponse(response));
        }
    }
    
    private void notifyError(String error) {
        if (mListener != null) {
            mHandler.post(() -> mListener.onError(error));
        }
    }
}
