package cz.calrovio.uncut.data.model
