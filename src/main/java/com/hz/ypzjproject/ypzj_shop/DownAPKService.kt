/*
 * Downloads an APK in the background and hands it to the system installer. MainActivity starts the
 * service with an apk_url extra, and onStartCommand stores the URL and passes it to DownFile.
 * DownFile saves into the directory chosen by initAPKDir during onCreate. From then on the xUtils
 * callback drives everything: onStarted creates the notification manager and builder, and
 * onLoading updates them and pushes progress to Flutter over MainActivity's channel. onSuccess
 * launches installation, onError falls back to opening the URL, and onFinished removes the
 * notification and stops the service.
 */
package com.hz.ypzjproject.ypzj_shop

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.Vibrator
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import java.io.File
import java.text.DecimalFormat

import org.xutils.common.Callback
import org.xutils.http.RequestParams
import org.xutils.x

class DownAPKService:Service() {
    /**
     * Fixed notification id (1 shl 16 = 65536), so onLoading's repeated notify calls replace one
     * notification and onFinished can cancel that same one.
     */
    private val NotificationID=1 shl 16//ID
    /**
     * Both stay null until the download callback's onStarted runs; onLoading and onFinished use
     * them afterwards.
     */
    private var  mNotificationManager:NotificationManager? = null
    private var builder: NotificationCompat.Builder? = null
    /**
     * Kept so onError can open the same URL when the download fails.
     */
    private var url: String = ""
    /**
     * Always ends with a slash, because onStartCommand appends the file name to it directly.
     */
    private var APK_dir:String = ""

    override fun onCreate() {
        super.onCreate()
        Log.e("DownAPKService", "onCreate")
        initAPKDir()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("DownAPKService", "onStartCommand")
        // A null intent arrives when the system restarts the service after its process was killed;
        // with no URL to fetch, the service ends itself and asks not to be restarted.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val apkUrl = intent.getStringExtra("apk_url")
        url = apkUrl ?: ""
        DownFile(apkUrl!!, "${APK_dir}ypzj_fxs.apk")
        // Service's default result lets the system restart the service after a kill, which then
        // takes the null-intent branch above.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private fun initAPKDir() {
        // Uses the public Downloads folder when external storage is mounted, otherwise a Download
        // folder under the internal files dir; internal storage thus gives
        // <filesDir>/Download/ypzj_fxs.apk as the target.
        APK_dir = if(isHasSdcard()){
            "${Environment.getExternalStorageDirectory().absolutePath}/${Environment.DIRECTORY_DOWNLOADS}/"
        } else{
            "${applicationContext.getFilesDir().absolutePath}/${Environment.DIRECTORY_DOWNLOADS}/"
        }
        val dir = File(APK_dir)
        // mkdirs also creates any missing parent folders.
        if (!dir.exists()) dir.mkdirs()
    }

    private fun isHasSdcard(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    fun getUriForFile(context: Context, file: File): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(context, "com.hz.ypzjproject.ypzj_shop.fileprovider", file)
        } else {
            Uri.fromFile(file)
        }
    }

    private fun installApk(path: String) {
        Log.e("fileApk", path)
        val uri = getUriForFile(this, File(path))
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // A service has no activity task of its own, so the installer activity must start in a new
        // task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Lets the installer read the content URI returned by getUriForFile.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    private fun DownFile(file_url: String, target_name: String) {
        val params = RequestParams(file_url)
        params.setSaveFilePath(target_name) // 设置保存的路径
        params.setAutoResume(true) // 下载暂停后再继续
        // The saved name may differ from target_name, so onSuccess uses the path of the returned
        // file.
        params.setAutoRename(true) // 设置是否根据头信息自动命名文件
        // onLoading dereferences builder and mNotificationManager with !!, so the code relies on
        // onStarted running before any onLoading call.
        x.http().get(params, object : Callback.ProgressCallback<File> {
            override fun onSuccess(result: File?) {
                println("下载成功")
                val intent = Intent("android.intent.action.VIEW")
                println(result?.path)
                val uri = getUriForFile(this@DownAPKService, File(result?.path))
                intent.action = Intent.ACTION_VIEW
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(50)
                Toast.makeText(this@DownAPKService.applicationContext, "下载完成，请到任务管理中心点击安装", Toast.LENGTH_SHORT).show()
                // Opens the system installer for the downloaded file, then tells Flutter the
                // download succeeded.
                this@DownAPKService.installApk(result?.path!!)
                MainActivity.activity?.channel?.invokeMethod("downloadingSuccess", "success")
                stopSelf()
            }
            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                println("文件下载失败")
                ex.printStackTrace()
                Toast.makeText(this@DownAPKService.applicationContext, "下载失败，正在跳转浏览器更新", Toast.LENGTH_SHORT).show()
                // Falls back to letting whatever app handles the original URL, typically a
                // browser, fetch the APK.
                val uri = Uri.parse(url)
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = uri
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
            override fun onCancelled(cex: Callback.CancelledException) {
                println("文件下载结束，停止下载器")
            }
            override fun onFinished() {
                println("文件下载完成")
                // Runs after success, error or cancellation, so the progress notification is
                // removed and the service stopped on every outcome.
                mNotificationManager?.cancel(NotificationID)
                stopSelf()
            }
            override fun onWaiting() {
                println("文件下载处于等待状态")
            }
            override fun onStarted() {
                Toast.makeText(this@DownAPKService.applicationContext, "开始后台下载更新文件...", Toast.LENGTH_SHORT).show()
                println("开始下载文件")
                // 新建一个Notification
                mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Android O and later need a channel before a notification can show; creating a
                // channel with an existing id again does not duplicate it, so repeated downloads
                // are fine.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    var channelId = "my_channel_01" // 渠道ID
                    var channelName = "我是渠道名字" // 渠道名字
                    var importance = NotificationManager.IMPORTANCE_LOW // 设置渠道优先级

                    var mChannel = NotificationChannel(channelId, channelName, importance)
                    Log.i("DownAPKService",mChannel.toString())
                    mNotificationManager!!.createNotificationChannel(mChannel)
                    // 构建通知对象
                    builder = NotificationCompat.Builder(applicationContext)
                    builder!!.setSmallIcon(R.mipmap.logo)// 设置小图标
                    builder!!.setLargeIcon(BitmapFactory.decodeResource(resources, // 设置大图标
                            R.mipmap.logo))
                    builder!!.setTicker("正在下载新版本") // 设置状态栏提示信息
                    builder!!.setContentTitle(getApplicationName())// 设置通知标题
                    builder!!.setContentText("正在下载,请稍后...") // 设置通知内容
                    builder!!.setNumber(0)
                    // 适配8.0通知显示
                    builder!!.setChannelId(channelId)
                    builder!!.setAutoCancel(true)
                }else{
                    builder = NotificationCompat.Builder(applicationContext)
                    builder!!.setSmallIcon(R.mipmap.logo)// 设置小图标
                    builder!!.setLargeIcon(BitmapFactory.decodeResource(resources, // 设置大图标
                            R.mipmap.logo))
                    builder!!.setTicker("正在下载新版本") // 设置状态栏提示信息
                    builder!!.setContentTitle(getApplicationName())// 设置通知标题
                    builder!!.setContentText("正在下载,请稍后...") // 设置通知内容
                    builder!!.setNumber(0)
                    builder!!.setAutoCancel(true)
                }
                // Posts the first notification with no progress bar; onLoading adds one.
                mNotificationManager!!.notify(NotificationID, builder!!.build())
                println("开始结束")
            }
            override fun onLoading(total: Long, current: Long, isDownloading: Boolean) {
                println("文件下载中")
                // Byte counts are narrowed to Int for setProgress and the percentage helpers.
                val pro = current.toInt()
                val max = total.toInt()
                builder!!.setProgress(max, pro, false) // 绑定进度
                builder!!.setContentInfo(getPercent(pro, max)) // 绑定进度的数值
                mNotificationManager!!.notify(NotificationID, builder!!.build())
                // Flutter receives the fraction as a string, e.g. 250 of 1000 bytes gives "0.25".
                MainActivity.activity?.channel?.invokeMethod("downloadingProgress", getPercentDouble(pro, max))
            }
        })
    }

    /**
     * Formats the fraction as a percentage with two decimals: 250 of 1000 gives 0.25, shown as
     * "25.00%". A total of 0 or less (unknown length) yields "0.00%" instead of dividing by zero.
     */
    private fun getPercent(i: Int, max: Int): String {
        val percent = if (max > 0) i * 1.0 / max else 0.0
        val fnum: DecimalFormat = DecimalFormat("0.00%")
        return fnum.format(percent)
    }

    /**
     * Same fraction without percent scaling, so 250 of 1000 gives "0.25" and a non-positive max
     * gives "0.00".
     */
    private fun getPercentDouble(i: Int, max: Int): String {
        val percent = if (max > 0) i * 1.0 / max else 0.0
        val fnum: DecimalFormat = DecimalFormat("0.00")
        return fnum.format(percent)
    }

    /**
     * Reads this package's label from its ApplicationInfo; onStarted uses it as the notification
     * title.
     */
    private fun getApplicationName(): String {
        val packageManager = applicationContext.packageManager
        var applicationInfo: ApplicationInfo? = null
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            applicationInfo = null
        }
        return packageManager.getApplicationLabel(applicationInfo!!) as String
    }

    override fun onDestroy() {
        super.onDestroy()
        stopSelf()
    }
}
