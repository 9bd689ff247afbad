/*
 * Detects device shakes from accelerometer readings and reports them through a ShakeCallback. The
 * constructor registers at once. Each sensor event is compared with the last accepted x, y, z
 * sample taken at least 70 ms earlier. A scaled change rate of 3000 or more calls onShake, while a
 * rate of 100000 or more is treated as bad sensor data and unregisters the listener. The active
 * flag follows register and unregister.
 */
package ws.cysano.im.model.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import ws.cysano.im.ui.chat.secretary.SecretaryNotifier;
import ws.cysano.im.util.Logger;

/**
 * @Description: 哈秘当中的“摇一摇”算法。
 */
public class ShakeListener implements SensorEventListener {
    // 速度阀值，当摇晃速度达到这值后产生作用
    private static final int DEFAULT_SPEED_THRESHOLD        = 3000;
    // 两次检测的时间间隔
    private static final int UPDATE_INTERVAL_TIME           = 70;
    // 传感器管理器
    private SensorManager sensorManager;
    // 传感器
    private Sensor sensor;
    // 上下文
    private Context context;
    // 回调方法
    private ShakeCallback callback;

    // 手机上一个位置时重力感应坐标
    private float lastX;
    private float lastY;
    private float lastZ;
    // 上次检测时间
    private long lastTime = 0;
    // 速度保持范围
    private static final double THRESHOLD = 100000;
    /**
     * Set to true by register even when no accelerometer was found and nothing was registered.
     */
    public boolean active = false;


    public ShakeListener(Context c, ShakeCallback callback) {
        Logger.debug("ShakeListener", "ShakeListener");
        context = c;
        this.callback = callback;
        register();
    }

    //注册
    public void register() {
        // 获得监听对象
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // 注册
        if (sensor != null) {
            // SENSOR_DELAY_GAME delivers frequent events, and onSensorChanged thins them with its
            // 70 ms check.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
        active = true;
    }

    public void unregister() {
        sensorManager.unregisterListener(this);
        active = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentUpdateTime = System.currentTimeMillis();
        // 两次更新的时间间隔
        long timeInterval = currentUpdateTime - lastTime;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        //首次检测或上次数据无效时，只记录本次的值
        if (lastTime <= 0 || (lastX + lastY + lastZ) == 0 || lastTime > currentUpdateTime) {
            lastTime = currentUpdateTime;
            lastX = x;
            lastY = y;
            lastZ = z;
            return;
        }
        //间隔小于两次触发的时间
        if (timeInterval < UPDATE_INTERVAL_TIME) {
            return;
        }

        // 记录本次触发的时间
        lastTime = currentUpdateTime;

        // 获得x,y,z的变化值
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;

        // 记录本次触发各个方向上的变化量 作为下一次触发时的对比值
        // 计算公式    // 速度计算=（速度变化量/间隔时间）*10000
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;

        if (speed >= DEFAULT_SPEED_THRESHOLD) {
            if (speed < THRESHOLD) {
                Logger.debug("ShakeListener", "onSensorChanged with speed:" + speed);
                callback.onShake();
            } else {
                Logger.debug("ShakeListener", "由于你的设备重力感应数据不正常，所以暂停了shake动作的监听");
                unregister();
            }
            // Runs for every rate of 3000 or more, including the out-of-range rate that
            // unregisters the listener.
            SecretaryNotifier.setVibrated(context);
        }
    }
}
