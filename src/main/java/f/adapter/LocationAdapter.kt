/*
 * Supplies list rows for server locations, each showing a flag image, the location name and a
 * selected mark. getView reuses a passed-in row when there is one, picks the flag from the country
 * and colours the name by isChoiced.
 */
package f.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.vpn.model.ServerLocation
import com.brirozo.fast.R
import com.brirozo.fast.model.SparkApplication

class LocationAdapter(private val locations: ArrayList<ServerLocation>, private val appContext: Context) : BaseAdapter(){
	override fun getCount(): Int {
		return locations.size
	}
	
	override fun getItem(position: Int): Any {
		return locations[position]
	}
	
	override fun getItemId(position: Int): Long {
		return position.toLong()
	}
	
	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		// 检查缓存自定义布局
		var convertView = convertView
		// A recycled row is reused as is and only a null one is inflated, so every field below
		// must be set on each call.
		if (convertView == null) {
			// 动态通过 xml 代码生成 view 对象
			convertView = LayoutInflater.from(appContext).inflate(R.layout.location_item, null)
		}
		val location = locations[position]
		convertView!!.apply {
			val img = findViewById<ImageView>(R.id.flagImg)
			// An empty country, or one with no matching mipmap, falls back to R.mipmap.unkonw.
			if (location.country.isEmpty()) {
				img.setImageResource(R.mipmap.unkonw)
			}else {
				if ("Fastest Servers" == location.country) {
					img.setImageResource(R.mipmap.fastest)
				} else {
					//找到对应mipmap
					val resID = SparkApplication.appContext.resources.getIdentifier(location.country.lowercase().replace(" ", ""), "mipmap",  SparkApplication.appContext.packageName)
					// The mipmap name is the country lowercased with spaces removed, so "New
					// Zealand" becomes "newzealand"; getIdentifier returns 0 when no such resource
					// exists.
					if (resID == 0) {
						img.setImageResource(R.mipmap.unkonw)
					} else {
						img.setImageResource(resID)
					}
				}
			}
			findViewById<TextView>(R.id.locationName).text = location.name
			// The mark and the text colour are set in both cases, since a reused row may still
			// show the previous location's state.
			findViewById<ImageView>(R.id.selectedImg).visibility = if (location.isChoiced) View.VISIBLE else View.GONE
			findViewById<TextView>(R.id.locationName).setTextColor(if (location.isChoiced) appContext.resources.getColor(R.color.selected_text_color) else appContext.resources.getColor(R.color.text_color))
		}
		return convertView
	}
}
