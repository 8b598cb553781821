/*
 * Binds each Registro to a row inflated from the given layout, reusing the recycled view when
 * there is one. A row with cod 0 shows only its cb text and blanks the other two fields.
 */
package com.gallanex.scanner

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class CustomAdapter(context: Context, private val resource: Int, private val items: List<Registro>
) : ArrayAdapter<Registro>(context, resource, items) {
    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = convertView ?: inflater.inflate(resource, parent, false)
        val item = items[position]
        val txtcb = view.findViewById<TextView>(R.id.txtcb)
        val txtdesc = view.findViewById<TextView>(R.id.txtdesc)
        val txtkil = view.findViewById<TextView>(R.id.txtkil)
        txtcb.text = item.cb
        // Blanking in the else branch keeps a recycled row from showing stale text. For example,
        // description "X", cod 12 and kilos 3.5 give "X (12)" and "3.5 kg".
        if (item.cod != 0) {
            txtdesc.text = item.description + " (" + item.cod + ")"
            txtkil.text = "${item.kilos} kg"
        } else {
            txtdesc.text = ""
            txtkil.text = ""
        }
        return view
    }
}
